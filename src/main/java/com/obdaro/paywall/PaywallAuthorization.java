package com.obdaro.paywall;

import com.google.common.base.Optional;

/**
 * The outcome of a login attempt.
 */
public interface PaywallAuthorization {

    enum Status {
        /** The user signed in and has access. */
        AUTHORIZED,
        /** The user could not sign in, or has no access. */
        UNAUTHORIZED,
        /** The service failed. */
        ERROR
    }

    Status getStatus();

    String getMessage();

    Optional<PaywallUser> getUser();
}
