package com.obdaro.mlndata.weather.service.data.v1;

import com.google.gson.annotations.Expose;

/**
 * The channel a weather answer is for.
 */
public class WeatherLocation {
    @Expose private String id;
    @Expose private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
