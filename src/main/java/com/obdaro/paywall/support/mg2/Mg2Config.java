/*
 * Holds the settings for the MG2-backed paywall and creates its authentication service. A Builder
 * collects the config data, the meter policy, the reader app config and an Auth0 flag. build hands
 * the Builder to the private constructor, which copies those values into this class and into the
 * inherited policy and service fields. The service name picked there later tells createAuthService
 * whether Mg2Service runs in Auth0 or basic mode.
 */
package com.obdaro.paywall.support.mg2;

import com.obdaro.paywall.AuthenticationService;
import com.obdaro.paywall.PaywallConfig;
import com.obdaro.paywall.meter.MeterPolicy;

import java.io.File;

import okhttp3.OkHttpClient;

import org.threeten.bp.Clock;

/**
 * Config for services powered by MG2
 */
public class Mg2Config extends PaywallConfig {
    public static final String SERVICE_NAME = "mg2";
    /**
     * Stored as the service name when the builder's useAuth0 is true; createAuthService compares
     * against it to restore that flag.
     */
    public static final String AUTH_SERVICE_NAME = "subscribeauth0";

    private final ReaderAppConfig readerApp;
    private ConfigData data;

    /**
     * Returns data configured for this instance
     *
     * @return ConfigData data
     */
    public ConfigData getData() {
        return data;
    }

    @Override
    public String getService() {
        return SERVICE_NAME;
    }

    @Override
    public AuthenticationService createAuthService(final File userDir, final Clock clock, final OkHttpClient client) {
        // Auth0 mode is recovered from the stored name, e.g. useAuth0(true) stores
        // "subscribeauth0", so true is passed; the default stores "mg2" and passes false.
        return new Mg2Service(data, userDir, clock, client, AUTH_SERVICE_NAME.equals(service), readerApp);
    }

    private Mg2Config(Builder builder) {
        this.data = builder.data;
        this.policy = builder.policy;
        this.readerApp = builder.readerApp;
        // The flag is kept only as this name; nothing else records whether Auth0 was chosen.
        this.service = (builder.useAuth0) ? AUTH_SERVICE_NAME : SERVICE_NAME;

    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * Defaults to false, so a builder left unset yields the basic "mg2" service and null data,
         * policy and readerApp.
         */
        private boolean useAuth0;
        private ConfigData data;
        private MeterPolicy policy;
        private ReaderAppConfig readerApp;

        private Builder() {
        }

        public Builder useAuth0(boolean useAuth0) {
            this.useAuth0 = useAuth0;
            return this;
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

        public Mg2Config build() {
            return new Mg2Config(this);
        }
    }
}
