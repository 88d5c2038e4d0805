/*
 * Holds the sign-in form state for a Compose screen and runs sign-in through an injected use case.
 * The host must call setListeners and updateAuthService first, because the listeners and the
 * service are lateinit and reading them earlier throws. signIn copies email and password into
 * SignInParameters and runs the use case in viewModelScope with the current service. The result
 * goes either to the finish listener or to onError, which maps each AuthenticationError onto the
 * observable error flags. Editing a field clears only that field's error flag.
 */
package com.obdaro.android.ui.recurly.viewmodel

import dagger.hilt.android.lifecycle.HiltViewModel
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obdaro.android.domain.recurly.RecurlySignInUseCase
import com.obdaro.android.domain.recurly.model.AuthenticationError
import com.obdaro.paywall.support.recurly.RecurlyService
import com.lanratra.viewexamples.features.recurly.usecases.model.SignInParameters
import javax.inject.Inject
import kotlinx.coroutines.launch

@HiltViewModel
class RecurlyViewModel @Inject constructor(
    private val signInUseCase: RecurlySignInUseCase
) :
    ViewModel() {

    /**
     * Assigned only by setListeners; read by the click handlers and by the sign-in success
     * callback.
     */
    private lateinit var onCloseListener: () -> Unit
    private lateinit var onFinishListener: (isSuccess: Boolean) -> Unit
    private lateinit var passwordRecoveryListener: (String) -> Unit

    /**
     * Set by updateAuthService; signIn and onResetPasswordClicked both read it.
     */
    private lateinit var authService: RecurlyService


    val email = mutableStateOf("")
    val password = mutableStateOf("")
    val isEmailError = mutableStateOf(false)
    val isPasswordError = mutableStateOf(false)
    val isSubscriptionExpired = mutableStateOf(false)
    /**
     * Holds an Android string resource id chosen in onError; it starts at 0.
     */
    val errorMessage = mutableStateOf(0)
    val isScreenLoading = mutableStateOf(false)
    val isRecoverPasswordVisible = mutableStateOf(true)


    fun signIn() {
        // Loading is turned on here and turned off only in onError; the success callback calls the
        // finish listener without clearing it.
        isScreenLoading.value = true
        viewModelScope.launch {
            val params = SignInParameters(
                email = email.value,
                password = password.value,
                onSuccess = {
                    onFinishListener.invoke(true)
                },
                onError = { error -> onError(error) }
            )
            signInUseCase.invoke(authService, params)
        }

    }

    private fun onError(error: AuthenticationError) {
        // All three flags are reset first so that only the current error shows; for example, an
        // invalid-credentials error after an empty-email error leaves isEmailError false and
        // isPasswordError true.
        isScreenLoading.value = false
        isEmailError.value = false
        isPasswordError.value = false
        isSubscriptionExpired.value = false
        when (error) {
            AuthenticationError.EMPTY_EMAIL_ERROR -> {
                isEmailError.value = true
                errorMessage.value = com.newssynergy.farm.R.string.email_empty_error
            }

            AuthenticationError.EMPTY_PASSWORD_ERROR -> {
                isPasswordError.value = true
                errorMessage.value = com.newssynergy.farm.R.string.password_empty_error
            }

            AuthenticationError.INVALID_EMAIL_ERROR -> {
                isEmailError.value = true
                errorMessage.value = com.newssynergy.farm.R.string.email_invalid_error
            }

            AuthenticationError.INVALID_CREDENTIALS_ERROR -> {
                isPasswordError.value = true
                errorMessage.value = com.newssynergy.farm.R.string.invalid_credentials_error
            }

            // This branch sets no message, so errorMessage keeps whatever value an earlier error
            // left.
            AuthenticationError.SUBSCRIPTION_EXPIRED_ERROR -> {
                isSubscriptionExpired.value = true
            }
        }
    }

    fun onEmailChange(email: String) {
        this.email.value = email
        isEmailError.value = false
    }

    fun onPasswordChange(password: String) {
        this.password.value = password
        isPasswordError.value = false
    }

    fun updateAuthService(service: RecurlyService) {
        authService = service
        val forgotPasswordUrl = authService.configData.forgotPasswordUrl
        // The recover option starts visible, and this only ever hides it, for a null or empty URL;
        // a later service that has a URL leaves it hidden.
        if (forgotPasswordUrl == null || forgotPasswordUrl == "") {
            isRecoverPasswordVisible.value = false
        }
    }

    fun onResetPasswordClicked() {
        // The !! throws when the URL is null, which is the case in which updateAuthService hides
        // the recover option.
        passwordRecoveryListener.invoke(authService.configData.forgotPasswordUrl!!)

    }

    fun onCloseButtonClicked() {
        onCloseListener.invoke()

    }

    fun setListeners(
        onCloseListener: () -> Unit,
        onFinishListener: (isSuccess: Boolean) -> Unit,
        onResetPasswordListener: (String) -> Unit
    ) {
        this.onCloseListener = onCloseListener
        this.onFinishListener = onFinishListener
        this.passwordRecoveryListener = onResetPasswordListener
    }
}
