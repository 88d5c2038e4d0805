/*
 * Runs a browser-based Auth0 login as soon as the fragment is created, reads the returned ID token
 * as a JWT, and asks the host activity's authentication service to authorize that token's subject.
 * The activity must implement Host, and every result goes back to it on the main thread: an
 * authorization, an entitlement error or a general error. A user cancel instead just finishes the
 * activity. One Rx subscription is held at a time and released in onDestroy.
 */
package com.obdaro.android.ui.paywall.view.fragment

import android.app.Activity
import android.os.Bundle

import androidx.fragment.app.Fragment

import com.auth0.android.Auth0
import com.auth0.android.authentication.AuthenticationException
import com.auth0.android.callback.Callback
import com.auth0.android.jwt.JWT
import com.auth0.android.provider.WebAuthProvider
import com.auth0.android.result.Credentials
import com.obdaro.android.ui.paywall.view.listener.PaywallHost
import com.obdaro.paywall.PaywallAuthorization
import com.obdaro.paywall.auth.Auth0AuthenticationService

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class Auth0LoginFragment : Fragment() {

    private lateinit var account: Auth0
    private var subscription: Subscription? = null

    /**
     * Looked up on each access, so any use while the fragment is detached, or attached to an
     * activity that is not a Host, throws IllegalStateException.
     */
    private val paywallHost: Host
        get() = activity as? Host ?: throw IllegalStateException("Unable to get paywall host : $activity is not ${Host::class.java.simpleName}")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        account = Auth0("not_specified", "not_specified")
        // Each time onCreate runs, a new login flow is started.
        login()
    }

    override fun onDestroy() {
        subscription?.unsubscribe()
        subscription = null
        super.onDestroy()
    }

    fun login() {
        // Dropping the previous chain first means a repeated call reports only the newest login,
        // never two results.
        subscription?.unsubscribe()
        // JWT parsing runs where the login callback arrives; authorizeSubject is moved to an IO
        // thread. In the error branch, only an AuthenticationException flagged as canceled
        // finishes the activity quietly, and anything else goes to onPaywallError.
        subscription = authObs()
                .map { credentials -> JWT(credentials.idToken) }
                .observeOn(Schedulers.io())
                .map { jwt -> paywallHost.authService.authorizeSubject(jwt.subject) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ authorization ->
                    if (authorization.status == PaywallAuthorization.Status.UNAUTHORIZED) paywallHost.onPaywallEntitlementError(this)
                    else {
                        // The result is set before finish() so the calling activity receives
                        // RESULT_OK.
                        activity?.setResult(Activity.RESULT_OK)
                        paywallHost.onPaywallAuthorization(authorization)
                        activity?.finish()
                    }
                }, { e ->
                    if((e as? AuthenticationException)?.isCanceled == true) activity?.finish() // user canceled
                    else paywallHost.onPaywallError(e)
                })
    }

    private fun authObs(): Observable<Credentials> {
        // Emits one Credentials and completes on success, or errors on failure. No unsubscribe
        // action is registered, so unsubscribing stops delivery but not the browser flow. The flow
        // is started on the main thread.
        return Observable.unsafeCreate<Credentials> { subscriber ->
            WebAuthProvider
                    .login(account)
                    .withScheme("com.newssynergy.farm")
                    .withScope("openid profile")
                    .withAudience("https://not_specified/userinfo")
                    .withParameters(mapOf("prompt" to "login"))
                    .start(requireContext(), object : Callback<Credentials, AuthenticationException> {
                        override fun onFailure(error: AuthenticationException) {
                            subscriber.onError(error)
                        }

                        override fun onSuccess(credentials: Credentials) {
                            subscriber.onNext(credentials)
                            subscriber.onCompleted()
                        }
                    })
        }.subscribeOn(AndroidSchedulers.mainThread())
    }

    companion object {
        @JvmStatic
        fun newInstance(): Auth0LoginFragment {
            return Auth0LoginFragment().apply {
                arguments = Bundle()
            }
        }
    }

    /**
     * Contract the hosting activity must fulfil to supply the service and receive the entitlement
     * error.
     */
    interface Host : PaywallHost {
        val authService: Auth0AuthenticationService

        fun onPaywallEntitlementError(auth0Login: Auth0LoginFragment)
    }


}
