package com.obdaro.paywall;

import com.obdaro.paywall.meter.Meter;

import java.io.File;

import okhttp3.OkHttpClient;

import org.threeten.bp.Clock;

/**
 * The paywall built from a config: an authorized user reads freely, everyone else is metered.
 * When the sign-in service fails, fail-through mode turns the paywall off for the rest of this
 * paywall's life, so a broken service does not lock readers out.
 */
public class FailSafePaywall implements Paywall {
    private final AuthenticationService authenticationService;
    private final Meter meter;
    private volatile boolean failThrough;

    /**
     * Builds the sign-in service, which may block on the network, so this is made off the main
     * thread.
     */
    public FailSafePaywall(PaywallConfig config, File storage, Clock clock, OkHttpClient client) {
        this.authenticationService = config.createAuthService(storage, clock, client);
        this.meter = new Meter(config.getPolicy(), storage, clock);
    }

    public void triggerFailThroughMode() {
        failThrough = true;
    }

    @Override
    public PaywallStatus getStatus() {
        return new PaywallStatus(!failThrough, isUserAuthorized(), meter.getStatus());
    }

    @Override
    public PaywallResponse requestItemAccess(String id) {
        if (failThrough || isUserAuthorized()) {
            return new PaywallResponse(PaywallResponse.Result.ALLOWED, meter.getStatus());
        }
        PaywallResponse.Result result = meter.request(id);
        return new PaywallResponse(result, meter.getStatus());
    }

    @Override
    public AuthenticationService getAuthenticationService() {
        return authenticationService;
    }

    private boolean isUserAuthorized() {
        return authenticationService.getAuthorizedUser().isPresent();
    }
}
