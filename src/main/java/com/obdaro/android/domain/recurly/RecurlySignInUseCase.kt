/*
 * Checks the sign-in parameters and, if they pass, forwards the sign-in to the repository on the
 * IO dispatcher. Every error goes back through the onError callback in the parameters. Validation
 * errors are sent directly. Repository errors first pass through onError, which maps them. The
 * latest parameters are kept in a field so the repository's error callback can reach the caller's
 * handler.
 */
package com.obdaro.android.domain.recurly

import androidx.core.util.PatternsCompat
import com.obdaro.android.data.recurly.RecurlyRepository
import com.obdaro.android.data.recurly.model.RepositoryAuthError
import com.obdaro.android.data.recurly.model.RepositorySignInParameters
import com.obdaro.android.domain.recurly.mapper.RecurlySignInUseCaseMapper
import com.obdaro.android.domain.recurly.model.AuthenticationError
import com.obdaro.paywall.support.recurly.RecurlyService
import com.lanratra.viewexamples.features.recurly.usecases.model.SignInParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import javax.inject.Inject

class RecurlySignInUseCase @Inject constructor(
    private val repository: RecurlyRepository
) {
    private lateinit var requestParameters: SignInParameters

    suspend operator fun invoke(
        service: RecurlyService,
        params: SignInParameters
    ) {
        withContext(Dispatchers.IO) {
            // This must be set before getRepositoryParams runs and before any repository error
            // arrives. A later invoke replaces it, and errors are then reported to the newer
            // parameters' handler.
            requestParameters = params
            val checkParamsResult = checkParams(params)
            if (checkParamsResult != null) {
                params.onError.invoke(checkParamsResult)
            } else {
                repository
                    .signIn(
                        service = service,
                        params = getRepositoryParams()
                    )
            }
        }
    }

    private fun getRepositoryParams(): RepositorySignInParameters =
        RecurlySignInUseCaseMapper.mapSignInParametersToRepositorySignInParameters(
            requestParameters,
            ::onError
        )

    /**
     * This is the error callback handed to the repository. It reads requestParameters, so invoke
     * must have run first or the lateinit access throws.
     */
    fun onError(error: RepositoryAuthError) {
        val authenticationError = RecurlySignInUseCaseMapper.mapRepositoryAuthErrorToAuthenticationError(error)
        requestParameters.onError.invoke(authenticationError)
    }

    /**
     * Checks run in order, so an empty email is reported before an empty password. The format is
     * checked only when both are non-empty, so email "" with password "" gives EMPTY_EMAIL_ERROR.
     */
    private fun checkParams(parameters: SignInParameters): AuthenticationError? = when {
        parameters.email.isEmpty() -> AuthenticationError.EMPTY_EMAIL_ERROR
        parameters.password.isEmpty() -> AuthenticationError.EMPTY_PASSWORD_ERROR
        !isValidEmail(parameters.email) -> AuthenticationError.INVALID_EMAIL_ERROR
        else -> null
    }

    /**
     * The whole string must match the platform email pattern, not just part of it.
     */
    private fun isValidEmail(
        email: String
    ): Boolean = PatternsCompat.EMAIL_ADDRESS.matcher(email).matches()
}
