/*
 * Checks how Article is read by the shared Gson instance and how the Articles helpers use it. The
 * parse helper swaps single quotes for double quotes so JSON fits in Java literals without
 * escapes. The tests cover media groups and the primary media type, values given to absent fields,
 * sort order, and filtering by display end.
 */
package com.obdaro.mlndata.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obdaro.mlndata.content.impl.ClickAction;
import com.obdaro.mlndata.content.impl.DisplayType;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.obdaro.mlndata.content.uri.MlnNavUri;
import com.obdaro.mlndata.content.util.Articles;
import com.obdaro.mlndata.network.util.OkUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.threeten.bp.ZonedDateTime;

public class ArticleTest {

    /**
     * Every apostrophe becomes a double quote, so fixture values can never contain an apostrophe.
     */
    static Article parse(String json) {
        return OkUtil.gson().fromJson(json.replace('\'', '"'), Article.class);
    }

    @Test
    public void parsesFeedArticleWithMediaAndClickAction() {
        final Article article = parse("{'guid':'v1','title':'Bridge','pub_epoch':5,"
                + "'display_types':['ARTICLE_CONDENSED','HOLOGRAM'],"
                + "'media':[{'type':'VIDEO','entries':[{'medium':'VIDEO','url':'v.m3u8','duration':95},{'medium':'IMAGE','url':'still.png'}]},"
                + "          {'type':'IMAGE','entries':[{'medium':'IMAGE','url':'a.png','width':800,'height':600}]}],"
                + "'click_action':{'screen_type':'VIDEO_VIEWER','content_uri':'nav://video/clips/v1'}}");

        // The primary type follows the first media group, here VIDEO.
        assertEquals(MediaItem.MediaType.VIDEO, article.getPrimaryMediaType());
        assertEquals(95, article.getMedia(MediaItem.MediaType.VIDEO).get(0).getEntry().getDuration());
        // getMedia() groups entries; get(0).get(1) is the still image inside the video group,
        // whose own class is IMAGE though its group is VIDEO.
        assertEquals(MediaItem.MediaType.IMAGE, article.getMedia().get(0).get(1).getMediaClass());
        // The thumbnail is expected from the IMAGE group ("a.png"), not from the still image in
        // the video group.
        assertEquals("a.png", article.getThumbnailImage());
        // HOLOGRAM is not read as a DisplayType constant and comes back as null, so the list keeps
        // both positions.
        assertEquals(Arrays.asList(DisplayType.ARTICLE_CONDENSED, null), article.getDisplayTypes());
        assertEquals(ClickAction.ScreenType.VIDEO_VIEWER, article.getClickAction().getScreenType());
        // The content_uri text is read into a three-segment MlnNavUri that compares equal to one
        // built directly.
        assertEquals(new MlnNavUri("video", "clips", "v1"), article.getClickAction().getContentUri());
        // Absent fields read as the screens expect them.
        assertEquals("", article.getSummary());
        assertEquals(Article.Style.NORMAL, article.getStyle());
        // This article has no link, and no share data is expected.
        assertNull(Articles.getShareData(article));
    }

    @Test
    public void articleWithoutMediaIsAnImagelessImageArticle() {
        final Article article = parse("{'guid':'t1','link':'https://x.test/t1','title':'Text'}");

        // With no media at all the primary type still reads as IMAGE, while hasImage is false and
        // the thumbnail is null.
        assertEquals(MediaItem.MediaType.IMAGE, article.getPrimaryMediaType());
        assertFalse(article.hasImage());
        assertNull(article.getThumbnailImage());
        assertEquals("https://x.test/t1", Articles.getShareData(article).getLink());
    }

    @Test
    public void sortsNewestFirstAndDropsArticlesWhoseDisplayEnded() {
        final Article old = parse("{'guid':'old','pub_epoch':1000}");
        final Article recent = parse("{'guid':'recent','pub_epoch':2000,'end_display':'2030-01-01T00:00:00Z'}");
        final Article undated = parse("{'guid':'undated'}");
        final Article ended = parse("{'guid':'ended','pub_epoch':3000,'end_display':'2024-06-01T00:00:00Z'}");
        final List<Article> articles = new ArrayList<>(Arrays.asList(old, undated, ended, recent));

        Collections.sort(articles);
        // Highest pub_epoch first, e.g. ended (3000), recent (2000), old (1000), and the article
        // with no epoch last.
        assertEquals(Arrays.asList(ended, recent, old, undated), articles);

        final ZonedDateTime now = ZonedDateTime.parse("2025-01-01T00:00:00Z");
        // The predicate returns false for ended, whose end_display falls before now; recent ends
        // after now and undated has no end, so both pass.
        assertFalse(Articles.filterDisplayEndingBefore(now).call(ended));
        assertTrue(Articles.filterDisplayEndingBefore(now).call(recent));
        assertTrue(Articles.filterDisplayEndingBefore(now).call(undated));
    }
}
