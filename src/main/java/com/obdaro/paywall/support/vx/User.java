/*
 * Represents a signed-in Piano VX subscriber as a PaywallUser: name and id come from the account
 * part of the access check, and the token from the code exchange. Instances come from the
 * package-private Builder, or from Gson when a stored user is loaded. authData is the only value
 * that can change afterwards.
 */
package com.obdaro.paywall.support.vx;

import com.obdaro.paywall.AuthData;
import com.obdaro.paywall.PaywallUser;
import com.google.gson.annotations.SerializedName;

/**
 * A Piano VX subscriber: the account from the access check and its access token.
 */
public class User implements PaywallUser {
    static class UserData {
        @SerializedName("uid")
        String uid;
        @SerializedName("email")
        String email;
    }

    private final UserData user;
    private final String authToken;
    /**
     * The builder never sets this; it stays null until setAuthData is called.
     */
    private AuthData authData;

    private User(Builder builder) {
        this.user = builder.user;
        this.authToken = builder.authToken;
    }

    @Override
    public String getName() {
        // Both name and id are null when no account data was given, for example for a user built
        // with only a token.
        return user == null ? null : user.email;
    }

    @Override
    public String getId() {
        return user == null ? null : user.uid;
    }

    @Override
    public String getAuthToken() {
        return authToken;
    }

    @Override
    public AuthData getAuthData() {
        return authData;
    }

    public void setAuthData(AuthData authData) {
        this.authData = authData;
    }

    static Builder newBuilder() {
        return new Builder();
    }

    static final class Builder {
        private UserData user;
        private String authToken;

        private Builder() {
        }

        Builder user(UserData val) {
            user = val;
            return this;
        }

        Builder authToken(String val) {
            authToken = val;
            return this;
        }

        /**
         * Any part not given to the builder is left null in the user.
         */
        User build() {
            return new User(this);
        }
    }
}
