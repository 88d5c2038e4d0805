package com.obdaro.mlndata.weather.service.data.v1;

import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.gson.annotations.Expose;

/**
 * A temperature as the service gives it, in the units the request asked for; either unit can be
 * read from it.
 */
public class Temperature {
    @Expose private double value;
    @Expose private WeatherService.Units units;

    /**
     * A value given without units is taken as imperial.
     */
    public Double tempForUnit(WeatherService.Units wanted) {
        final WeatherService.Units given = units == null ? WeatherService.Units.IMPERIAL : units;
        if (given == wanted) {
            return value;
        }
        return wanted == WeatherService.Units.METRIC ? (value - 32.0) * 5.0 / 9.0 : value * 9.0 / 5.0 + 32.0;
    }

    public double getFahrenheitTemp() {
        return tempForUnit(WeatherService.Units.IMPERIAL);
    }

    public double getCelsiusTemp() {
        return tempForUnit(WeatherService.Units.METRIC);
    }
}
