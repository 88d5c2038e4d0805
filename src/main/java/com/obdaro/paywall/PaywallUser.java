package com.obdaro.paywall;

/**
 * A signed-in subscriber as a paywall service stores it.
 */
public interface PaywallUser {
    String getName();

    String getId();

    String getAuthToken();

    AuthData getAuthData();
}
