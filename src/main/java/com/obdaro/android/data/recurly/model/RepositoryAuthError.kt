/*
 * Reasons a sign-in attempt can fail, passed to the error callback.
 */
package com.obdaro.android.data.recurly.model

enum class RepositoryAuthError {
    INVALID_CREDENTIALS_ERROR,
    INACTIVE_SUBSCRIBER_ERROR
}
