package com.obdaro.paywall.meter;

import org.threeten.bp.Instant;

/**
 * Articles counted this period, the limit, and when the count starts over.
 */
public class MeterStatus {
    private final int count;
    private final int limit;
    private final Instant reset;

    public MeterStatus(int count, int limit, Instant reset) {
        this.count = count;
        this.limit = limit;
        this.reset = reset;
    }

    public int getCount() {
        return count;
    }

    public int getLimit() {
        return limit;
    }

    public Instant getReset() {
        return reset;
    }
}
