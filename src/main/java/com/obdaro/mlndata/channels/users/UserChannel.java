/*
 * Stores one channel id with the user's choice, written by Gson under channel_id and subscribed.
 * StoredChannelManager keeps lists of these in display order.
 */
package com.obdaro.mlndata.channels.users;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

/**
 * A stored choice: a channel id and whether the user wants its pushes.
 */
public class UserChannel {
    /**
     * Gives Gson the full list type, element class included, for reading and writing a whole
     * stored list.
     */
    public static final Type LIST_TYPE = new TypeToken<List<UserChannel>>() {}.getType();

    @Expose @SerializedName("channel_id") private String channelId;
    @Expose @SerializedName("subscribed") private boolean userSubscribed;

    public UserChannel(String channelId, boolean userSubscribed) {
        this.channelId = channelId;
        this.userSubscribed = userSubscribed;
    }

    public String getChannelId() {
        return channelId;
    }

    public boolean isUserSubscribed() {
        return userSubscribed;
    }
}
