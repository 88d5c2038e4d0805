package com.obdaro.paywall;

/**
 * When a user was last authorized. A stored user's login stays valid for a configured number of
 * days from this moment.
 */
public class AuthData {
    private final long authorizedAt;
    private final boolean authorized;

    private AuthData(long authorizedAt, boolean authorized) {
        this.authorizedAt = authorizedAt;
        this.authorized = authorized;
    }

    public static AuthData createAuthAt(long millis) {
        return new AuthData(millis, true);
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public long getAuthorizedAt() {
        return authorizedAt;
    }

    @Override
    public String toString() {
        return "authorized:" + authorized + " at:" + authorizedAt;
    }
}
