/*
 * Credentials and the success and error callbacks that RecurlyRepository.signIn invokes.
 */
package com.obdaro.android.data.recurly.model

data class RepositorySignInParameters(
    val email: String,
    val password: String,
    val onSuccess: () -> Unit,
    val onError: (RepositoryAuthError) -> Unit
)
