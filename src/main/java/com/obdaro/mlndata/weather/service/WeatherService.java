/*
 * Builds the weather service URLs and turns their responses into model objects. Each fetch builds
 * its URL from the config's host and units, GETs it through OkNetwork, and parses the body with
 * OkUtil, which also closes the response. The forecast page URL takes its units from the caller,
 * not the config.
 */
package com.obdaro.mlndata.weather.service;

import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.network.util.OkUtil;
import com.obdaro.mlndata.weather.service.data.v1.CurrentCondition;
import com.obdaro.mlndata.weather.service.data.v1.DailyForecastData;
import com.obdaro.mlndata.weather.service.data.v1.WeatherAlert;
import com.obdaro.mlndata.weather.service.data.v1.WeatherServiceConfig;

import java.util.Locale;

import okhttp3.HttpUrl;
import rx.Observable;

/**
 * Conditions, forecasts and alerts of a weather channel:
 * {@code GET https://{host}/weather/v1/{conditions|forecast|alerts}/{channelId}?units=&app=}, in
 * the units of the config; and the address of a channel's forecast web page
 * ({@code .../page/{channelId}}) in the units asked for.
 */
public class WeatherService {

    public enum Units {
        IMPERIAL,
        METRIC
    }

    private final OkNetwork network;
    /**
     * Read again on every request, so the host and units in the config at call time are what is
     * used.
     */
    private final WeatherServiceConfig config;
    private final String appId;

    public WeatherService(OkNetwork network, WeatherServiceConfig config, String appId) {
        this.network = network;
        this.config = config;
        this.appId = appId;
    }

    public Observable<CurrentCondition> getCurrentConditions(String channelId) {
        // The URL is built when this method is called, not on subscription, so a bad host fails
        // the call itself and not the observable.
        return network.getUrl(url("conditions", channelId)).compose(OkUtil.responseAsType(CurrentCondition.class));
    }

    public Observable<DailyForecastData> getDailyForecast(String channelId) {
        return network.getUrl(url("forecast", channelId)).compose(OkUtil.responseAsType(DailyForecastData.class));
    }

    /**
     * Each alert in effect for the channel; none completes empty.
     */
    public Observable<WeatherAlert> getAlertsForChannel(String channelId) {
        // The body is one JSON array; concatMap emits its alerts one by one, in array order, so a
        // reply of [] completes with no items.
        return network.getUrl(url("alerts", channelId))
                .compose(OkUtil.responseAsType(WeatherAlert[].class))
                .concatMap(Observable::from);
    }

    /**
     * @throws IllegalStateException when the config names no host.
     */
    public String getForecastPageUrl(String channelId, Units units) {
        // Checked here so the page URL fails with a clear message instead of an error from the URL
        // builder.
        if (config.getHost() == null) {
            throw new IllegalStateException("The weather service config has no host");
        }
        return url("page", channelId, units);
    }

    private String url(String kind, String channelId) {
        // Fetches always use the config's units, which default to imperial.
        return url(kind, channelId, config.getUnits());
    }

    private String url(String kind, String channelId, Units units) {
        return new HttpUrl.Builder()
                .scheme("https")
                .host(config.getHost())
                .addPathSegments("weather/v1")
                .addPathSegment(kind)
                .addPathSegment(channelId)
                .addQueryParameter("units", units.name().toLowerCase(Locale.US))
                .addQueryParameter("app", appId)
                .build()
                .toString();
    }
}
