package com.obdaro.mlndata.weather.service.data.v1;

import com.google.gson.annotations.Expose;

/**
 * A watch, warning or advisory in effect at a channel's location.
 */
public class WeatherAlert {
    @Expose private String title;
    @Expose private AlertSeverity severity;
    @Expose private Timestamp expires;

    public String getTitle() {
        return title;
    }

    public AlertSeverity getSeverity() {
        return severity == null ? AlertSeverity.UNKNOWN : severity;
    }

    /**
     * Null when the alert gives no end.
     */
    public Timestamp getExpires() {
        return expires;
    }
}
