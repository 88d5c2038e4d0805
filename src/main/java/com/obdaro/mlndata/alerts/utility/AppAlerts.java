package com.obdaro.mlndata.alerts.utility;

import com.obdaro.mlndata.alerts.LiveTileAlert;

import org.threeten.bp.ZonedDateTime;

public final class AppAlerts {

    private AppAlerts() {
    }

    /**
     * Shown from its start (or always, without one) until before its end.
     */
    public static boolean shouldShowAlert(LiveTileAlert alert, ZonedDateTime now) {
        final ZonedDateTime start = alert.getStartDisplay().orNull();
        final ZonedDateTime end = alert.getEndDisplay().orNull();
        return (start == null || !start.isAfter(now)) && (end == null || end.isAfter(now));
    }
}
