package com.obdaro.mlndata.weather.service.data.v1;

/**
 * Severity of a weather alert, least severe first.
 */
public enum AlertSeverity {
    UNKNOWN,
    MINOR,
    MODERATE,
    SEVERE,
    EXTREME
}
