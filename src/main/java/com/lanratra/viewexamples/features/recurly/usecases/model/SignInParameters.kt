/*
 * Holds an email and password with two callbacks: one for success, one that receives an
 * AuthenticationError.
 */
package com.lanratra.viewexamples.features.recurly.usecases.model

import com.obdaro.android.domain.recurly.model.AuthenticationError

data class SignInParameters(
    val email: String,
    val password: String,
    val onSuccess: () -> Unit,
    val onError: (AuthenticationError) -> Unit
)
