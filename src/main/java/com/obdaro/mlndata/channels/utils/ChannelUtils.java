package com.obdaro.mlndata.channels.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The JSON form of stored channel data: only {@code @Expose} fields.
 */
public final class ChannelUtils {

    private static final Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    private ChannelUtils() {
    }

    public static Gson gson() {
        return GSON;
    }
}
