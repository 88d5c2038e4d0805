/*
 * Gson model of the forecast reply, filled by OkUtil's parser: today's conditions plus the list of
 * days read from daily_forecasts.
 */
package com.obdaro.mlndata.weather.service.data.v1;

import com.google.common.collect.ImmutableList;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Current conditions of a channel with its days ahead, today first.
 */
public class DailyForecastData {
    @Expose private WeatherLocation location;
    @Expose private Conditions conditions;
    @Expose private Temperature temperature;
    @Expose @SerializedName("daily_forecasts") private List<ForecastTimeSpan> dailyForecasts;

    public WeatherLocation getLocation() {
        return location;
    }

    public Conditions getConditions() {
        return conditions;
    }

    public Temperature getTemperature() {
        return temperature;
    }

    public List<ForecastTimeSpan> getDailyForecasts() {
        // A reply without daily_forecasts gives an empty immutable list, so callers can loop
        // without a null check; a list that is present is returned as parsed.
        return dailyForecasts == null ? ImmutableList.<ForecastTimeSpan>of() : dailyForecasts;
    }
}
