package com.obdaro.mlndata.content;

import com.obdaro.mlndata.content.data.PushInfo;
import com.obdaro.mlndata.content.impl.ClickAction;
import com.obdaro.mlndata.content.impl.DisplayType;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.obdaro.mlndata.content.util.Articles;
import com.google.common.collect.ImmutableList;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.List;

/**
 * One item of a feed. Articles sort newest first (see {@link Articles#compare}).
 */
public class Article implements Comparable<Article> {

    /**
     * How urgently an alert article is shown.
     */
    public enum Style {
        NORMAL,
        IMPORTANT,
        WARNING
    }

    /**
     * What an article reports on.
     */
    public enum Type {
        NEWS,
        WEATHER
    }

    @Expose private String guid;
    @Expose private String title;
    @Expose private String summary;
    @Expose private String author;
    @Expose private String link;
    @Expose @SerializedName("pub_epoch") private Long pubEpoch;
    @Expose @SerializedName("end_display") private String endDisplay;
    @Expose private Style style;
    @Expose private Type type;
    @Expose @SerializedName("display_types") private List<DisplayType> displayTypes;
    @Expose @SerializedName("primary_media_type") private MediaItem.MediaType primaryMediaType;
    @Expose private List<MediaItem> media;
    @Expose @SerializedName("click_action") private ClickAction clickAction;
    @Expose @SerializedName("push_info") private PushInfo pushInfo;
    @Expose @SerializedName("audience_name") private String audienceName;
    @Expose @SerializedName("native_content") private String nativeContent;
    @Expose @SerializedName("html_content") private String htmlContent;
    @Expose @SerializedName("allow_fold_ad") private boolean allowFoldAd = true;
    @Expose @SerializedName("allow_footer_ad") private boolean allowFooterAd = true;
    @Expose private boolean pointer;

    public Article() {
    }

    public String getGuid() {
        return guid;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Empty rather than null when the feed gives none.
     */
    public String getSummary() {
        return summary == null ? "" : summary;
    }

    public String getAuthor() {
        return author;
    }

    public String getLink() {
        return link;
    }

    /**
     * Publication time in epoch milliseconds, or null.
     */
    public Long getPubEpoch() {
        return pubEpoch;
    }

    /**
     * ISO zoned date-time after which the article is no longer shown, or null.
     */
    public String getEndDisplay() {
        return endDisplay;
    }

    public Style getStyle() {
        return style == null ? Style.NORMAL : style;
    }

    public Type getType() {
        return type == null ? Type.NEWS : type;
    }

    /**
     * The ways the article may be drawn in a stream, preferred first; names the app does not know
     * are null.
     */
    public List<DisplayType> getDisplayTypes() {
        return displayTypes == null ? ImmutableList.<DisplayType>of() : displayTypes;
    }

    public List<MediaItem> getMedia() {
        return media == null ? ImmutableList.<MediaItem>of() : media;
    }

    /**
     * The media items of the given types, in feed order.
     */
    public List<MediaItem> getMedia(MediaItem.MediaType... types) {
        final List<MediaItem.MediaType> wanted = Arrays.asList(types);
        final ImmutableList.Builder<MediaItem> found = ImmutableList.builder();
        for (MediaItem item : getMedia()) {
            if (wanted.contains(item.getType())) {
                found.add(item);
            }
        }
        return found.build();
    }

    /**
     * The declared primary type, else the type of the first media item; an article without media
     * counts as an (imageless) IMAGE article.
     */
    public MediaItem.MediaType getPrimaryMediaType() {
        if (primaryMediaType != null) {
            return primaryMediaType;
        }
        return getMedia().isEmpty() ? MediaItem.MediaType.IMAGE : getMedia().get(0).getType();
    }

    public boolean hasImage() {
        return !getMedia(MediaItem.MediaType.IMAGE).isEmpty();
    }

    public boolean hasVideoMedia() {
        return !getMedia(MediaItem.MediaType.VIDEO).isEmpty();
    }

    /**
     * URL of the first image, or null.
     */
    public String getThumbnailImage() {
        final List<MediaItem> images = getMedia(MediaItem.MediaType.IMAGE);
        return images.isEmpty() ? null : images.get(0).getEntry().getUrl();
    }

    public ClickAction getClickAction() {
        return clickAction;
    }

    public PushInfo getPushInfo() {
        return pushInfo;
    }

    public String getAudienceName() {
        return audienceName;
    }

    /**
     * HTML body shown natively, or null.
     */
    public String getNativeContent() {
        return nativeContent;
    }

    /**
     * HTML body placed into the article template, or null.
     */
    public String getHtmlContent() {
        return htmlContent;
    }

    public boolean getAllowFoldAd() {
        return allowFoldAd;
    }

    public boolean getAllowFooterAd() {
        return allowFooterAd;
    }

    /**
     * A pointer only refers to content shown elsewhere (e.g. a tease of another subcategory).
     */
    public boolean isPointer() {
        return pointer;
    }

    @Override
    public int compareTo(Article other) {
        return Articles.compare(this, other);
    }

    @Override
    public String toString() {
        return "Article(" + guid + ", " + title + ")";
    }
}
