package com.obdaro.mlndata.weather.service.data.v1;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The forecast for one day; either temperature may be missing (e.g. no high late in the day).
 */
public class ForecastTimeSpan {
    @Expose private Timestamp timestamp;
    @Expose private Conditions conditions;
    @Expose @SerializedName("high_temperature") private Temperature highTemperature;
    @Expose @SerializedName("low_temperature") private Temperature lowTemperature;

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public Conditions getConditions() {
        return conditions;
    }

    public Temperature getHighTemperature() {
        return highTemperature;
    }

    public Temperature getLowTemperature() {
        return lowTemperature;
    }
}
