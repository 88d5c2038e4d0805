/*
 * MG2 user type, read by Gson from the authenticate response's "Result" object or built through
 * its Builder for the Auth0 path. Its id is the customer registration id inside Result, and its
 * name is always one shared constant. Mg2Service sets authToken and authData after the user is
 * created.
 */
package com.obdaro.paywall.support.mg2;

import com.obdaro.paywall.AuthData;
import com.obdaro.paywall.PaywallUser;
import com.google.gson.annotations.SerializedName;

public class User implements PaywallUser {
    public static class Result {
        public Result(boolean authenticated, String customerRegistrationId) {
            this.authenticated = authenticated;
            this.customerRegistrationId = customerRegistrationId;
        }

        @SerializedName("Authenticated")
        private boolean authenticated;
        @SerializedName("CustomerRegistrationId")
        private String customerRegistrationId;
    }

    /**
     * Public, static and not final, and every instance returns it from getName.
     */
    public static String MG2_USER_NAME = "MG2_USER";
    @SerializedName("Result")
    private Result result;

    private String authToken;
    /**
     * Null until Mg2Service sets it after a successful authorization.
     */
    public AuthData authData;

    public User(Builder builder) {
        this.authToken = builder.authToken;
        this.result = builder.result;
    }

    public Result getResult() {
        return result;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }


    @Override
    public String getName() {
        return MG2_USER_NAME;
    }

    @Override
    public String getId() {
        // Throws if result is null; Mg2Service passes on only users whose Result is set.
        return result.customerRegistrationId;
    }

    @Override
    public String getAuthToken() {
        return this.authToken;
    }

    @Override
    public AuthData getAuthData() {
        return authData;
    }

    @Override
    public String toString() {
        return "name:" + getName()
                + "\ncustRegId:" + getId()
                + "\nauthToken:" + getAuthToken()
                + "\nauthData:" + getAuthData();
    }


    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String authToken;
        private Result result;

        private Builder() {
        }

        /**
         * Each call replaces any earlier Result with a new one built from these values.
         */
        public Builder result(boolean autheticated, String customerRegistrationId) {
            result = new Result(autheticated, customerRegistrationId);
            return this;
        }

        public Builder authToken(String val) {
            authToken = val;
            return this;
        }

        public User build() {
            return new User(this);
        }
    }
}
