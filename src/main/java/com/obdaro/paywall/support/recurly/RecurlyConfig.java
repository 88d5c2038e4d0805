/*
 * Bundles the Recurly backend settings and a meter policy into a paywall config for the "recurly"
 * service, and builds a RecurlyService from them. A caller goes through builder(), sets data and
 * policy, then build() copies both into the final fields. Later, createAuthService hands the
 * stored data, the user directory, the clock and the HTTP client to the service.
 */
package com.obdaro.paywall.support.recurly;

import com.obdaro.paywall.AuthenticationService;
import com.obdaro.paywall.PaywallConfig;
import com.obdaro.paywall.meter.MeterPolicy;

import java.io.File;

import okhttp3.OkHttpClient;

import org.threeten.bp.Clock;

/**
 * Config for services powered by Recurly
 */
public class RecurlyConfig extends PaywallConfig {
    public static final String SERVICE_NAME = "recurly";

    private final RecurlyConfigData data;

    @Override
    public String getService() {
        return SERVICE_NAME;
    }

    @Override
    public AuthenticationService createAuthService(final File userDir, final Clock clock, final OkHttpClient client) {
        // RecurlyService checks any stored login over the network in its constructor, so this call
        // can block on I/O.
        return new RecurlyService(data, userDir, clock, client);
    }

    private RecurlyConfig(Builder builder) {
        this.data = builder.data;
        this.policy = builder.policy;
        // policy and service are inherited fields; service gets the same name that getService
        // returns.
        this.service = SERVICE_NAME;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private RecurlyConfigData data;
        private MeterPolicy policy;

        private Builder() {
        }

        public Builder data(RecurlyConfigData val) {
            data = val;
            return this;
        }

        public Builder policy(MeterPolicy val) {
            policy = val;
            return this;
        }

        /**
         * Values left unset on the builder reach the config as null.
         */
        public RecurlyConfig build() {
            return new RecurlyConfig(this);
        }
    }
}
