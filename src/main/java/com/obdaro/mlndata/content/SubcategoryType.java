package com.obdaro.mlndata.content;

import java.util.Locale;

/**
 * What a subcategory shows, as named by the "type" of the server's subcategory entry. Any name
 * the app does not know is UNKNOWN.
 */
public enum SubcategoryType {
    UNKNOWN,
    ARTICLE_STREAM,
    ARTICLE,
    SLIDESHOW,
    MULTI_SLIDESHOW,
    VIDEO,
    LIVE_VIDEO_STREAM,
    AUDIO_STREAM,
    WEATHER,
    RADAR,
    TRAFFIC,
    PUSH,
    WEB_VIEW,
    UGC;

    /**
     * Words of the name in title case, e.g. "Article Stream"; a null type reads as "Unknown".
     */
    public static String getDisplayableName(SubcategoryType type) {
        final String[] words = (type == null ? UNKNOWN : type).name().toLowerCase(Locale.US).split("_");
        final StringBuilder name = new StringBuilder();
        for (String word : words) {
            if (name.length() > 0) {
                name.append(' ');
            }
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }

    /**
     * UNKNOWN for a null or unrecognised name; matching ignores case.
     */
    static SubcategoryType parse(String name) {
        if (name != null) {
            for (SubcategoryType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
        }
        return UNKNOWN;
    }
}
