/*
 * Immutable snapshot that FailSafePaywall builds on each getStatus call: paywallEnabled is false
 * once fail-through mode is on, and the meter status is the one read at that moment.
 */
package com.obdaro.paywall;

import com.obdaro.paywall.meter.MeterStatus;

/**
 * A snapshot of a paywall's state.
 */
public class PaywallStatus {
    private final boolean paywallEnabled;
    private final boolean userAuthorized;
    /**
     * Count, limit and reset time of the meter when the snapshot was taken.
     */
    private final MeterStatus meterStatus;

    public PaywallStatus(boolean paywallEnabled, boolean userAuthorized, MeterStatus meterStatus) {
        this.paywallEnabled = paywallEnabled;
        this.userAuthorized = userAuthorized;
        this.meterStatus = meterStatus;
    }

    public boolean isPaywallEnabled() {
        return paywallEnabled;
    }

    public boolean isUserAuthorized() {
        return userAuthorized;
    }

    public MeterStatus getMeterStatus() {
        return meterStatus;
    }
}
