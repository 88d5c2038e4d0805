/*
 * Immutable outcome of a login attempt, put together with its builder: a service sets the status,
 * the message and, if any, the user, then build copies them into final fields. A user left unset
 * reads as absent, never null, while the status and message stay null unless set.
 */
package com.obdaro.paywall.internal;

import com.obdaro.paywall.PaywallAuthorization;
import com.obdaro.paywall.PaywallUser;
import com.google.common.base.Optional;

public class PaywallAuthData implements PaywallAuthorization {
    private final Status status;
    private final String message;
    private final Optional<PaywallUser> user;

    private PaywallAuthData(Builder builder) {
        this.status = builder.status;
        this.message = builder.message;
        this.user = builder.user;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public Optional<PaywallUser> getUser() {
        return user;
    }

    public static final class Builder {
        private Status status;
        private String message;
        /**
         * Starts absent, so a failed login needs no user call.
         */
        private Optional<PaywallUser> user = Optional.absent();

        private Builder() {
        }

        public Builder status(Status val) {
            status = val;
            return this;
        }

        public Builder message(String val) {
            message = val;
            return this;
        }

        @SuppressWarnings("unchecked") // Optional is immutable, so a narrower Optional reads safely as a wider one
        public Builder userOptional(Optional<? extends PaywallUser> val) {
            user = (Optional<PaywallUser>) val;
            return this;
        }

        public PaywallAuthData build() {
            // Copies the current values, so the builder can be changed and built again without
            // touching earlier results.
            return new PaywallAuthData(this);
        }
    }
}
