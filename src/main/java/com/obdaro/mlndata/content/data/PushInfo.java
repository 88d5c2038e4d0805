/*
 * Holds the push channel's id, kind and source name as Gson reads them from the channel_id,
 * channel_type and source_name keys; each getter returns its field unchanged, so any may be null.
 */
package com.obdaro.mlndata.content.data;

import com.obdaro.mlndata.content.ChannelType;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The push channel a subcategory or article belongs to.
 */
public class PushInfo implements Serializable {
    @Expose @SerializedName("channel_id") private String channelId;
    /**
     * A channel_type naming no ChannelType constant is left null by Gson's enum handling.
     */
    @Expose @SerializedName("channel_type") private ChannelType channelType;
    @Expose @SerializedName("source_name") private String sourceName;

    public String getChannelId() {
        return channelId;
    }

    public ChannelType getChannelType() {
        return channelType;
    }

    public String getSourceName() {
        return sourceName;
    }
}
