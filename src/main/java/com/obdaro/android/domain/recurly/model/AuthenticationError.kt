package com.obdaro.android.domain.recurly.model

/**
 * Errors that can occur during the sign in process.
 */
enum class AuthenticationError {
    /**
     * Only SUBSCRIPTION_EXPIRED_ERROR and INVALID_CREDENTIALS_ERROR come from the repository
     * mapper.
     */
    SUBSCRIPTION_EXPIRED_ERROR,
    EMPTY_EMAIL_ERROR,
    EMPTY_PASSWORD_ERROR,
    INVALID_EMAIL_ERROR,
    INVALID_CREDENTIALS_ERROR
}
