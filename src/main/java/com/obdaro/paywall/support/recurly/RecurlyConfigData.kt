package com.obdaro.paywall.support.recurly

/**
 * Settings of the Recurly sign-in backend: where credentials are checked, where a stored token's
 * permission is checked, the optional forgot-password page, and how long a login stays valid.
 */
data class RecurlyConfigData(
    val authenticateUrl: String,
    val tokenValidationUrl: String,
    val forgotPasswordUrl: String?,
    val loginValidDurationDays: Int
)
