package com.obdaro.paywall;

/**
 * A metered paywall in front of the app's articles, as the session hands it out. A session
 * without one has no paywall configured, and every paywall check is skipped.
 */
public interface Paywall {

    /**
     * Whether the paywall is on, whether the user is signed in with access, and the meter.
     */
    PaywallStatus getStatus();

    /**
     * Asks for the article with this id. Unless the user is authorized, the request is counted
     * on the meter, and refused once the meter has reached its limit.
     */
    PaywallResponse requestItemAccess(String id);

    AuthenticationService getAuthenticationService();
}
