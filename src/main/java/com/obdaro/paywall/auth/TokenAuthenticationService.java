package com.obdaro.paywall.auth;

import com.obdaro.paywall.AuthenticationService;
import com.obdaro.paywall.PaywallAuthorization;

/**
 * Signs in on a web page that redirects to the redirect host with a code, which is then
 * exchanged for authorization.
 */
public interface TokenAuthenticationService extends AuthenticationService {
    String getAuthenticateUrl();

    String getRedirectHost();

    /**
     * Takes the redirect URL the sign-in page ended on. Blocks on the network.
     */
    PaywallAuthorization processResponseForAuthorization(String tokenUrl);
}
