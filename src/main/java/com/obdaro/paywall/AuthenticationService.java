package com.obdaro.paywall;

import com.google.common.base.Optional;

/**
 * Signs subscribers in to a paywall. The type picks the login screen.
 */
public interface AuthenticationService {

    enum ProcessType {
        BASIC,
        TOKEN,
        AUTH0,
        RECURLY
    }

    ProcessType getType();

    /**
     * The stored user, while its login is still valid.
     */
    Optional<PaywallUser> getAuthorizedUser();

    void logout();
}
