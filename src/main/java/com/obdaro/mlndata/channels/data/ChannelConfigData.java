package com.obdaro.mlndata.channels.data;

import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * One entry of the CHANNEL_CONFIG setting, which maps a channel kind (e.g. "wx") to where its
 * channels are found and whether they can push.
 */
public class ChannelConfigData {
    public static final Type MAP_TYPE = new TypeToken<Map<String, ChannelConfigData>>() {}.getType();

    @Expose private String discoverHost;
    @Expose private String idLookupHost;
    @Expose private boolean pushEnabled;

    public String getDiscoverHost() {
        return discoverHost;
    }

    public String getIdLookupHost() {
        return idLookupHost;
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }
}
