package com.obdaro.paywall;

import com.obdaro.paywall.meter.MeterPolicy;

import java.io.File;

import okhttp3.OkHttpClient;

import org.threeten.bp.Clock;

/**
 * What a paywall is built from: the metering policy and the service that signs subscribers in.
 */
public abstract class PaywallConfig {
    protected MeterPolicy policy;
    protected String service;

    public MeterPolicy getPolicy() {
        return policy;
    }

    /**
     * The name of the sign-in service.
     */
    public abstract String getService();

    /**
     * Makes the sign-in service, which keeps its user under userDir. May block on the network.
     */
    public abstract AuthenticationService createAuthService(File userDir, Clock clock, OkHttpClient client);
}
