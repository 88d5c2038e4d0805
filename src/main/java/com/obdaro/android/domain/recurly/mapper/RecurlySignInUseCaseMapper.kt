/*
 * Translates sign-in data between the domain and repository layers. Request parameters pass down
 * with the caller's error callback attached, and the email, password and success callback are
 * carried over unchanged. Repository auth errors come back up as domain authentication errors.
 */
package com.obdaro.android.domain.recurly.mapper

import com.obdaro.android.data.recurly.model.RepositoryAuthError
import com.obdaro.android.data.recurly.model.RepositorySignInParameters
import com.obdaro.android.domain.recurly.model.AuthenticationError
import com.lanratra.viewexamples.features.recurly.usecases.model.SignInParameters

object RecurlySignInUseCaseMapper {

    /**
     * Maps [SignInParameters] to [RepositorySignInParameters].
     */
    fun mapSignInParametersToRepositorySignInParameters(
        params: SignInParameters,
        onError: (RepositoryAuthError) -> Unit
    ) = RepositorySignInParameters(params.email,
                                   params.password,
                                   params.onSuccess,
                                   onError)

    /**
     * Maps [RepositoryAuthError] to [AuthenticationError].
     */
    fun mapRepositoryAuthErrorToAuthenticationError(repositoryAuthError: RepositoryAuthError) =
            when (repositoryAuthError) {
                // Inactive subscribers are reported to the domain as an expired subscription.
                RepositoryAuthError.INACTIVE_SUBSCRIBER_ERROR -> AuthenticationError.SUBSCRIPTION_EXPIRED_ERROR
                RepositoryAuthError.INVALID_CREDENTIALS_ERROR -> AuthenticationError.INVALID_CREDENTIALS_ERROR
            }

}
