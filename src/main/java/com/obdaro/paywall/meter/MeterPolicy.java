package com.obdaro.paywall.meter;

import org.threeten.bp.Duration;

/**
 * How many different articles a reader without access may open per metering period.
 */
public class MeterPolicy {
    private final int limit;
    private final Duration period;

    public MeterPolicy(int limit, Duration period) {
        this.limit = limit;
        this.period = period;
    }

    public int getLimit() {
        return limit;
    }

    public Duration getPeriod() {
        return period;
    }
}
