/*
 * Holds login form state and runs basic authentication. The username and password setters feed a
 * MediatorLiveData that holds a Credential only when both fields pass validation, and canSubmit
 * mirrors whether it is non-null. login reads that credential, needs service to be assigned first,
 * sets isRequesting, calls authorize on the IO dispatcher, and posts the result or the error to
 * authResult.
 */
package com.obdaro.android.ui.paywall.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import com.obdaro.paywall.PaywallAuthorization
import com.obdaro.paywall.auth.BasicAuthenticationService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class BasicAuthViewModel: ViewModel() {
  var service: BasicAuthenticationService? = null

  private val _username = MutableLiveData<String>()
  private val _password = MutableLiveData<String>()
  private val _isRequesting = MutableLiveData<Boolean>()
  private val _authResult = MutableLiveData<AuthResponse>()

  /**
   * The captured user and password locals let each source callback validate the latest value of
   * both fields. The initial null value makes canSubmit start out false.
   */
  private val _credential = MediatorLiveData<Credential?>().apply {
    var user: String? = null
    var password: String? = null
    value = null
    addSource(_username) {
      user = it
      value = validate(user, password)
    }
    addSource(_password) {
      password = it
      value = validate(user, password)
    }
  }

  val canSubmit: LiveData<Boolean> = _credential.map { it != null }

  val isRequesting: LiveData<Boolean>
    get() = _isRequesting

  val authResult: LiveData<AuthResponse>
    get() = _authResult

  data class Credential(val username: String, val password: String)

  sealed class AuthResponse {
    data class Result(val auth: PaywallAuthorization) : AuthResponse()
    data class Error(val error: Throwable): AuthResponse()
  }

  fun setUser(username: String) {
    _username.value = username
  }

  fun setPassword(password: String) {
    _password.value = password
  }

  fun login() {
    // Returns without doing anything when no valid credential exists yet, for example when the
    // password was never set.
    val credentials = _credential.value ?: return
    val service = service ?: throw IllegalStateException("Unable to attempt login without a login service")

    _isRequesting.value = true
    Timber.w("Authorizing with creds for ${credentials.username}")
    viewModelScope.launch {
       // Catching Throwable turns any failure into AuthResponse.Error, including the
       // NullPointerException from the non-null assertion in authorize.
       val result = try {
        authorize(service, credentials.username, credentials.password)
      } catch (e: Throwable) {
        AuthResponse.Error(e)
      }


      // Only an UNAUTHORIZED status resets isRequesting. Errors and other statuses leave it true.
      val status = (result as? AuthResponse.Result)?.auth?.status
      if(status == PaywallAuthorization.Status.UNAUTHORIZED){
        _isRequesting.value = false
      }

      _authResult.value = result
    }
  }

  @Suppress("RedundantSuspendModifier")
  private suspend fun authorize(service: BasicAuthenticationService, username: String, password: String) = withContext(Dispatchers.IO) {
    // A null return from service.authorize throws here, and login reports it as an Error.
    AuthResponse.Result(service.authorize(username, password)!!)
  }

  private fun validate(username: String?, password: String?): Credential? {
    // A blank username such as "  " is rejected, but the password is rejected only when empty, so
    // "  " is accepted as a password.
    return if (username.isNullOrBlank() || password.isNullOrEmpty()) {
      null
    } else {
      Credential(username, password)
    }
  }
}
