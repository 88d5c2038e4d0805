package com.obdaro.mlndata.content.impl;

import com.obdaro.mlndata.content.uri.MlnUri;
import com.obdaro.mlndata.content.uri.MlnUris;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * What opening a piece of content does: the screen to show and the uri of the content it shows.
 */
public class ClickAction implements Serializable {

    public enum ScreenType {
        IMAGE_VIEWER,
        IMAGE_GALLERY,
        VIDEO_VIEWER,
        VIDEO_GALLERY,
        ARTICLE_VIEWER,
        SUBCATEGORY_VIEWER
    }

    @Expose @SerializedName("screen_type") private ScreenType screenType;
    @Expose @SerializedName("content_uri") private String contentUri;

    private transient MlnUri parsedUri;

    public ScreenType getScreenType() {
        return screenType;
    }

    /**
     * The parsed content uri, or null when the feed's uri is missing or malformed.
     */
    public MlnUri getContentUri() {
        if (parsedUri == null) {
            parsedUri = MlnUris.tryParseUri(contentUri).orNull();
        }
        return parsedUri;
    }
}
