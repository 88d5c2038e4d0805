/*
 * Checks temperature conversion between units and the choice of the most important weather alert.
 * Temperatures are parsed from JSON through the shared Gson instance and read in both units.
 * Alerts pass through an expiry filter and a minimum-severity filter, and scan with
 * GET_MOST_IMPORTANT keeps a running winner whose last value is the pick.
 */
package com.obdaro.mlndata.weather.service;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.obdaro.mlndata.network.util.OkUtil;
import com.obdaro.mlndata.weather.service.data.v1.AlertSeverity;
import com.obdaro.mlndata.weather.service.data.v1.Temperature;
import com.obdaro.mlndata.weather.service.data.v1.WeatherAlert;
import com.obdaro.mlndata.weather.service.util.Alerts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.threeten.bp.Instant;
import org.threeten.bp.ZoneOffset;
import org.threeten.bp.ZonedDateTime;

import rx.Observable;

// RxJava finds the Android classes on the class path and needs them working
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WeatherServiceTest {

    /**
     * Parses a Temperature from JSON through the shared Gson instance.
     */
    private static Temperature temperature(String json) {
        return OkUtil.gson().fromJson(json, Temperature.class);
    }

    @Test
    public void temperaturesConvertToEitherUnit() {
        final Temperature boiling = temperature("{\"value\": 212, \"units\": \"IMPERIAL\"}");
        // (212 - 32) × 5 / 9 = 100.
        assertEquals(100.0, boiling.getCelsiusTemp(), 1e-9);
        // Asking for the unit the value was given in returns it unchanged.
        assertEquals(212.0, boiling.tempForUnit(WeatherService.Units.IMPERIAL), 1e-9);

        final Temperature freezing = temperature("{\"value\": 0, \"units\": \"METRIC\"}");
        // 0 × 9 / 5 + 32 = 32.
        assertEquals(32.0, freezing.getFahrenheitTemp(), 1e-9);
        assertEquals(0.0, freezing.tempForUnit(WeatherService.Units.METRIC), 1e-9);

        // without units the service's value is imperial
        assertEquals(10.0, temperature("{\"value\": 50}").getCelsiusTemp(), 1e-9);
    }

    @Test
    public void mostImportantAlertIsTheMostSevereActiveOneAtLeastModerate() {
        // Now sits at 1,000,000 on the epoch-millisecond scale.
        final ZonedDateTime now = ZonedDateTime.ofInstant(Instant.ofEpochMilli(1_000_000), ZoneOffset.UTC);
        // The expires values sit just below and above now: 999999 has lapsed, 2000000 has not, and
        // an alert without expires is never dropped as expired.
        final WeatherAlert[] alerts = OkUtil.gson().fromJson("["
                + "{\"title\": \"expired\", \"severity\": \"EXTREME\", \"expires\": {\"epoch\": 999999}},"
                + "{\"title\": \"minor\", \"severity\": \"MINOR\"},"
                + "{\"title\": \"moderate\", \"severity\": \"MODERATE\", \"expires\": {\"epoch\": 2000000}},"
                + "{\"title\": \"severe\", \"severity\": \"SEVERE\", \"expires\": {\"epoch\": 2000000}},"
                + "{\"title\": \"also severe\", \"severity\": \"SEVERE\"}]", WeatherAlert[].class);

        // After filtering, moderate, severe and also severe remain; scan keeps severe over
        // moderate, then keeps it against the equally severe alert that comes later.
        final WeatherAlert top = Observable.from(alerts)
                .filter(Alerts.filterExpiredAlerts(now))
                .filter(Alerts.filterMinimumSeverity(AlertSeverity.MODERATE))
                .scan(Alerts.GET_MOST_IMPORTANT)
                .toBlocking().last();
        assertEquals("severe", top.getTitle());
    }
}
