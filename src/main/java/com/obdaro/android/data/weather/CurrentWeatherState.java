/*
 * Contract for reading and changing weather display state: which channel the user activated, the
 * channel resolved from location, a fallback default channel and the temperature unit.
 * ApplicationWeatherState implements it.
 */
package com.obdaro.android.data.weather;

import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.common.base.Optional;

public interface CurrentWeatherState {
    Optional<String> getUserActivatedChannelId();

    Optional<WeatherContentChannel> getResolvedLocationChannel();

    void setResolvedLocationChannel(WeatherContentChannel channel);

    WeatherService.Units getTemperatureUnit();

    WeatherContentChannel getDefaultChannel();

    void activateResolvedLocationChannel();

    void setChannelToActive(WeatherContentChannel channel);

    void setTemperatureUnit(WeatherService.Units units);
}
