/*
 * Holds the app's weather settings in memory and mirrors two of them in SharedPreferences. The
 * user-chosen channel id and the temperature unit are read once in the constructor and written
 * back on every change. The resolved location channel and the default channel live only in memory.
 * Clearing the chosen id through activateResolvedLocationChannel leaves no user choice stored, so
 * getUserActivatedChannelId reports absent again.
 */
package com.obdaro.android.data.weather;

import android.content.SharedPreferences;

import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import timber.log.Timber;

public class ApplicationWeatherState implements CurrentWeatherState {

    public static final String TAG = "ApplicationWeatherState";

    /**
     * Keys are prefixed with TAG, so this one reads
     * "ApplicationWeatherState.PREFS_CURRENT_CHANNEL".
     */
    private static final String PREFS_CURRENT_CHANNEL = TAG + ".PREFS_CURRENT_CHANNEL";
    private static final String PREFS_TEMPERATURE_UNITS = TAG + ".PREFS_TEMPERATURE_UNITS";

    private final SharedPreferences prefs;

    private Optional<WeatherContentChannel> resolvedLocationChannel;

    private WeatherContentChannel defaultWxChannel;
    private Optional<String> activeChannelId = Optional.absent();
    private WeatherService.Units units;

    public ApplicationWeatherState(SharedPreferences prefs,
                                   Optional<WeatherContentChannel> resolvedLocationChannel,
                                   WeatherContentChannel defaultWxChannel) {

        this.prefs = prefs;
        // A missing stored id becomes Optional.absent(), which callers read as no channel picked
        // by the user.
        this.activeChannelId = Optional.fromNullable(prefs.getString(PREFS_CURRENT_CHANNEL, null));
        this.resolvedLocationChannel = resolvedLocationChannel;
        this.defaultWxChannel = Preconditions.checkNotNull(defaultWxChannel, "Default weather channel cannot be null");
        // Falls back to IMPERIAL when nothing is stored; Enum.valueOf throws
        // IllegalArgumentException if the stored text names no Units constant.
        this.units = WeatherService.Units.valueOf(prefs.getString(PREFS_TEMPERATURE_UNITS, WeatherService.Units.IMPERIAL.name()));
    }

    @Override
    public Optional<String> getUserActivatedChannelId() {
        return activeChannelId;
    }

    @Override
    public Optional<WeatherContentChannel> getResolvedLocationChannel() {
        return resolvedLocationChannel;
    }

    @Override
    public void setResolvedLocationChannel(WeatherContentChannel channel) {
        // Guarded by a main-thread check; passing null resets the channel to absent instead of
        // storing null.
        com.obdaro.android.tools.data.Preconditions.checkOnMainThread();
        Timber.i("ResolvedLocationChannel being set to %s", channel);
        resolvedLocationChannel = Optional.fromNullable(channel);
    }

    @Override
    public WeatherService.Units getTemperatureUnit() {
        return units;
    }

    @Override
    public WeatherContentChannel getDefaultChannel() {
        return defaultWxChannel;
    }

    @Override
    public void activateResolvedLocationChannel() {
        activeChannelId = Optional.absent();
        // Removes the key rather than writing a value, so the constructor's fromNullable turns it
        // back into absent on the next load.
        prefs.edit().remove(PREFS_CURRENT_CHANNEL).apply();
    }

    @Override
    public void setChannelToActive(WeatherContentChannel channel) {
        // channel.getId() dereferences the argument, so null is not accepted here; apply() updates
        // the in-memory preferences at once and writes to disk in the background.
        activeChannelId = Optional.of(channel.getId());
        prefs.edit().putString(PREFS_CURRENT_CHANNEL, channel.getId()).apply();
    }

    @Override
    public void setTemperatureUnit(WeatherService.Units units) {
        this.units = units;
        prefs.edit().putString(PREFS_TEMPERATURE_UNITS, units.toString()).apply();
    }
}
