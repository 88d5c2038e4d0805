package com.obdaro.mlndata.content.impl;

/**
 * A way of drawing an article in a stream.
 */
public enum DisplayType {
    ARTICLE,
    ARTICLE_CONDENSED,
    IMAGE_GALLERY_1UP,
    IMAGE_GALLERY_2UP,
    IMAGE_GALLERY_3UP,
    IMAGE_GALLERY_4UP,
    IMAGE_GALLERY_5UP,
    IMAGE_GALLERY_SCROLLER
}
