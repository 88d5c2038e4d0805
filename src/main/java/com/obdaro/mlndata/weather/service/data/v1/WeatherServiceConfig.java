package com.obdaro.mlndata.weather.service.data.v1;

import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.gson.annotations.Expose;

/**
 * The WEATHER_CONFIG_OBJECT setting: where the weather service is and the units it is asked for.
 */
public class WeatherServiceConfig {
    @Expose private String host;
    @Expose private WeatherService.Units units;

    public String getHost() {
        return host;
    }

    /**
     * Imperial unless the setting says otherwise.
     */
    public WeatherService.Units getUnits() {
        return units == null ? WeatherService.Units.IMPERIAL : units;
    }
}
