package com.obdaro.paywall.auth;

import com.obdaro.paywall.AuthenticationService;
import com.obdaro.paywall.PaywallAuthorization;

/**
 * Authorizes the subject of an Auth0 login. Blocks on the network.
 */
public interface Auth0AuthenticationService extends AuthenticationService {
    PaywallAuthorization authorizeSubject(String subject);
}
