package com.obdaro.mlndata.channels.weather;

import com.obdaro.mlndata.channels.PushChannel;
import com.google.gson.annotations.Expose;

/**
 * A weather location: its forecast and conditions are served under its id, and its alerts come
 * as pushes and as articles of its feed.
 */
public class WeatherContentChannel implements PushChannel {
    @Expose private String id;
    @Expose private String name;
    @Expose private boolean pushEnabled;
    @Expose private String feed;
    @Expose private double latitude;
    @Expose private double longitude;

    public WeatherContentChannel(String id, String name, boolean isPushEnabled, String feed, double latitude, double longitude) {
        this.id = id;
        this.name = name;
        this.pushEnabled = isPushEnabled;
        this.feed = feed;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Whether the channel sends alert pushes at all.
     */
    public boolean isPushEnabled() {
        return pushEnabled;
    }

    /**
     * Feed path of the channel's alert articles, or null.
     */
    public String getChannelFeed() {
        return feed;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        return "WeatherContentChannel(" + id + ", " + name + ")";
    }
}
