package com.obdaro.mlndata.weather.service.util;

import com.obdaro.mlndata.weather.service.data.v1.AlertSeverity;
import com.obdaro.mlndata.weather.service.data.v1.WeatherAlert;

import org.threeten.bp.ZonedDateTime;

import rx.functions.Func1;
import rx.functions.Func2;

/**
 * Filters and a reducer for streams of weather alerts.
 */
public final class Alerts {

    private Alerts() {
    }

    /**
     * Of two alerts the more severe; on a tie the first.
     */
    public static final Func2<WeatherAlert, WeatherAlert, WeatherAlert> GET_MOST_IMPORTANT =
            (first, second) -> second.getSeverity().compareTo(first.getSeverity()) > 0 ? second : first;

    /**
     * Keeps alerts that have no end or end after now.
     */
    public static Func1<WeatherAlert, Boolean> filterExpiredAlerts(final ZonedDateTime now) {
        final long nowMs = now.toInstant().toEpochMilli();
        return alert -> alert.getExpires() == null || alert.getExpires().getEpoch() > nowMs;
    }

    public static Func1<WeatherAlert, Boolean> filterMinimumSeverity(final AlertSeverity minimum) {
        return alert -> alert.getSeverity().compareTo(minimum) >= 0;
    }
}
