/*
 * Carries one rendition's file URL, media class, MIME type, pixel size, play time and credits as
 * Gson reads them from a feed; the getters return the fields as stored, so absent strings stay
 * null.
 */
package com.obdaro.mlndata.content.impl;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One rendition of a media item: a file with its class (image, video or audio), size and credits.
 */
public class MediaEntry implements Serializable {
    @Expose private String url;
    /**
     * Read from the feed's "medium" key; a name matching no MediaType constant reads as null.
     */
    @Expose @SerializedName("medium") private MediaItem.MediaType mediaClass;
    @Expose @SerializedName("mime_type") private String mimeType;
    /**
     * An absent width or height stays 0, the primitive default.
     */
    @Expose private int width;
    @Expose private int height;
    /**
     * Seconds of play time; 0 for images.
     */
    @Expose private int duration;
    @Expose private String title;
    @Expose private String description;
    @Expose private String credit;

    public String getUrl() {
        return url;
    }

    public MediaItem.MediaType getMediaClass() {
        return mediaClass;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getDuration() {
        return duration;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getCredit() {
        return credit;
    }
}
