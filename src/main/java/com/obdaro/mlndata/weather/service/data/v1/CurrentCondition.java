/*
 * Gson model of the conditions reply, filled by OkUtil's parser; any field the JSON lacks stays
 * null, and its getter returns that null.
 */
package com.obdaro.mlndata.weather.service.data.v1;

import com.google.gson.annotations.Expose;

/**
 * The observation now at a channel's location.
 */
public class CurrentCondition {
    @Expose private WeatherLocation location;
    @Expose private Conditions conditions;
    @Expose private Temperature temperature;
    /**
     * The observation time, in epoch milliseconds with the place's offset.
     */
    @Expose private Timestamp timestamp;

    public WeatherLocation getLocation() {
        return location;
    }

    public Conditions getConditions() {
        return conditions;
    }

    public Temperature getTemperature() {
        return temperature;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }
}
