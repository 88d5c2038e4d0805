package com.obdaro.paywall.auth;

import com.obdaro.paywall.AuthenticationService;
import com.obdaro.paywall.PaywallAuthorization;

/**
 * Signs in with a user name and a password. Blocks on the network.
 */
public interface BasicAuthenticationService extends AuthenticationService {
    PaywallAuthorization authorize(String userName, String password);
}
