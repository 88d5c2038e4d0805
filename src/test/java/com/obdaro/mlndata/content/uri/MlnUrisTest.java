/*
 * Checks that every MlnUri kind survives a trip to its string and back, that malformed strings
 * parse as absent, and that MlnUris resolves categories, subcategories, articles and media against
 * a ContentRetriever. FakeContent builds a fixed two-category structure and returns the same two
 * articles for any feed, so any narrowing by article or media must come from the URI's filters,
 * not from the feed.
 */
package com.obdaro.mlndata.content.uri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.FeedPathProvider;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.warden.CategoryConverter;
import com.obdaro.mlndata.content.warden.ContentWarden;
import com.obdaro.mlndata.network.util.OkUtil;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import rx.Observable;

public class MlnUrisTest {

    /**
     * Names a category and subcategory but no article; shared by the round-trip list, the article
     * lookup and the wrapped URIs.
     */
    private static final MlnUri NAV = new MlnNavUri("news", "local");

    @Test
    public void everyUriKindReadsBackFromItsString() {
        // One of each shape: category only, category with subcategory, an article with reserved
        // characters, an empty subcategory, a jump, a wrapped URI with a space in the article, and
        // one adding a media URL with a query string.
        final List<MlnUri> uris = Arrays.asList(
                new MlnNavUri("news"),
                NAV,
                new MlnNavUri("news", "local", "a/b c?&=1"),
                new MlnNavUri("news", null, "g1"),
                new MlnJumpUri(SubcategoryType.PUSH),
                MlnWrappedUri.from(NAV).withArticle("g 2").build(),
                new MlnWrappedUri.Builder(MlnWrappedUri.from(NAV).withArticle("g3").build())
                        .withMedia(new MediaFilter.UrlFilter("https://h.test/i.png?x=1&y=2")).build());
        for (MlnUri uri : uris) {
            // The URL string is also the failure message, so a failing case names itself.
            assertEquals(uri.asStringUrl(), uri, MlnUris.tryParseUri(uri.asStringUrl()).get());
        }
        // The article segment is form-encoded: "/" becomes %2F, space becomes "+", and "?", "&"
        // and "=" become %3F, %26 and %3D.
        assertEquals("nav://news/local/a%2Fb+c%3F%26%3D1", uris.get(2).asStringUrl());
        // An empty middle segment reads as a null subcategory, matching the constructor with null.
        assertEquals(new MlnNavUri("news", null, "g1"), MlnNavUri.parseUri("nav://news//g1"));
    }

    @Test
    public void malformedStringsAreAbsent() {
        // Covers null, empty, a foreign scheme, an empty nav path, four segments, an unknown jump
        // type, an unknown query key and a key without a value; each must give an absent result,
        // not an exception.
        for (String bad : Arrays.asList(null, "", "https://content.farm.test/x", "nav://", "nav://a/b/c/d",
                "jump://NOPE", "nav://a?foo=1", "nav://a?article")) {
            assertFalse(String.valueOf(bad), MlnUris.tryParseUri(bad).isPresent());
        }
    }

    @Test
    public void resolvesCategoriesSubcategoriesArticlesAndMedia() {
        final ContentRetriever content = new FakeContent();
        final MlnUri jump = new MlnJumpUri(SubcategoryType.PUSH);

        // A PUSH jump resolves to the category holding a PUSH subcategory (alerts) and to that
        // subcategory (inbox).
        assertEquals("alerts", MlnUris.getCategory(content, jump).get(0).getId());
        assertEquals("inbox", MlnUris.getSubcategory(content, jump).get(0).getId());
        // A category-only nav URI resolves to all its subcategories, local and top.
        assertEquals(2, MlnUris.getSubcategory(content, new MlnNavUri("news")).size());
        assertNull(jump.getArticleFilter());

        final MlnUri one = new MlnNavUri("news", "local", "b");
        // The article segment narrows the feed to guid b; NAV has none and lets both through.
        assertEquals(Arrays.asList("b"), guids(MlnUris.getArticle(content, one)));
        assertEquals(Arrays.asList("a", "b"), guids(MlnUris.getArticle(content, NAV)));

        // Wraps the single-article URI with a filter matching the entry URL b2.png.
        final MlnUri image = new MlnWrappedUri.Builder(one).withMedia(new MediaFilter.UrlFilter("b2.png")).build();
        final Article b = MlnUris.getArticle(content, image).toBlocking().single();
        // The media filter picks article b's second group, the one whose entry URL matches.
        assertEquals(Arrays.asList(b.getMedia().get(1)), image.getMediaFilter().getMedia(b));
    }

    /**
     * Drains the observable and keeps the guids in emission order.
     */
    private static List<String> guids(Observable<Article> articles) {
        final List<String> guids = new ArrayList<>();
        for (Article article : articles.toList().toBlocking().single()) {
            guids.add(article.getGuid());
        }
        return guids;
    }

    /**
     * News (local, top) and a hidden alerts category with the push inbox; every feed holds the
     * same two articles.
     */
    private static final class FakeContent implements ContentRetriever {
        /**
         * The raw structure is passed through a converter built from Builder defaults before any
         * lookup sees it.
         */
        private final List<Category> categories = new CategoryConverter.Builder().build().convert(OkUtil.gson().fromJson((
                "[{'id':'news','type':1,'subcategories':[{'id':'local','type':'ARTICLE_STREAM','paths':['/l']},"
                        + "{'id':'top','type':'ARTICLE_STREAM','paths':['/t']}]},"
                        + "{'id':'alerts','type':2,'subcategories':[{'id':'inbox','type':'PUSH','paths':['/p']}]}]").replace('\'', '"'),
                new TypeToken<List<Category>>() { }.getType()));
        /**
         * Article a has one image group and b has two, giving the media filter a second group to
         * choose.
         */
        private final List<Article> articles = OkUtil.gson().fromJson((
                "[{'guid':'a','media':[{'type':'IMAGE','entries':[{'medium':'IMAGE','url':'a1.png'}]}]},"
                        + "{'guid':'b','media':[{'type':'IMAGE','entries':[{'medium':'IMAGE','url':'b1.png'}]},"
                        + "{'type':'IMAGE','entries':[{'medium':'IMAGE','url':'b2.png'}]}]}]").replace('\'', '"'),
                new TypeToken<List<Article>>() { }.getType());

        @Override
        public List<Category> getCategories() {
            return categories;
        }

        @Override
        public Observable<Article> getContent(FeedPathProvider provider) {
            // Ignores the provider: every feed path yields both articles.
            return Observable.from(articles);
        }

        @Override
        public Observable<Article> getContent(FeedPathProvider provider, ContentWarden.CachePolicy policy) {
            return Observable.from(articles);
        }

        @Override
        public Observable<Article> getContentIfNewer(FeedPathProvider provider, List<Article> current) {
            // Never reports newer content.
            return Observable.empty();
        }
    }
}
