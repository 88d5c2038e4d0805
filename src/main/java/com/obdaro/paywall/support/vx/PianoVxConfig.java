/*
 * Collects what a Piano VX paywall needs, namely the VX settings, a meter policy and the
 * reader-app landing-page texts, and builds the matching PianoVxService from them. Values go in
 * through the private Builder and are fixed once build() runs. createAuthService passes the data
 * and the landing-page settings on, together with the user directory, clock and HTTP client it is
 * given.
 */
package com.obdaro.paywall.support.vx;

import com.obdaro.paywall.AuthenticationService;
import com.obdaro.paywall.PaywallConfig;
import com.obdaro.paywall.meter.MeterPolicy;
import com.obdaro.paywall.support.mg2.ReaderAppConfig;

import java.io.File;

import okhttp3.OkHttpClient;

import org.threeten.bp.Clock;

/**
 * Config for services powered by Piano VX
 */
public class PianoVxConfig extends PaywallConfig {
    public static final String SERVICE_NAME = "pianovx";

    /**
     * Null when the builder's readerApp was never called; it is passed to the service as it is.
     */
    private final ReaderAppConfig readerApp;
    private final ConfigData data;

    @Override
    public String getService() {
        return SERVICE_NAME;
    }

    @Override
    public AuthenticationService createAuthService(final File userDir, final Clock clock, final OkHttpClient client) {
        // A new service is made on each call, with the same data and landing page.
        return new PianoVxService(data, userDir, clock, client, readerApp);
    }

    private PianoVxConfig(Builder builder) {
        this.data = builder.data;
        this.policy = builder.policy;
        this.readerApp = builder.readerApp;
        // service and policy are inherited fields; service matches what getService returns.
        this.service = SERVICE_NAME;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private ConfigData data;
        private MeterPolicy policy;
        private ReaderAppConfig readerApp;

        private Builder() {
        }

        public Builder data(ConfigData val) {
            data = val;
            return this;
        }

        public Builder policy(MeterPolicy val) {
            policy = val;
            return this;
        }

        public Builder readerApp(ReaderAppConfig val) {
            readerApp = val;
            return this;
        }

        /**
         * Nothing is checked here, so unset values arrive in the config as null.
         */
        public PianoVxConfig build() {
            return new PianoVxConfig(this);
        }
    }
}
