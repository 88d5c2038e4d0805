/*
 * Loads the token service's login page in a WebView and watches its navigations. When a URL points
 * at the service's redirect host, it is not loaded but handed to processAuthUrl, which asks the
 * service to turn it into an authorization off the main thread. The result or error goes to the
 * host activity on the main thread. The view must exist before onActivityCreated wires the client
 * and loads the page. The WebView is kept in step with resume, pause and destroy.
 */
package com.obdaro.android.ui.paywall.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.fragment.app.Fragment

import com.obdaro.android.ui.paywall.view.listener.PaywallHost
import com.obdaro.paywall.auth.TokenAuthenticationService
import com.newssynergy.farm.R

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class TokenAuthLoginFragment : Fragment() {

    /**
     * Assigned in onCreateView and read by every later lifecycle call, so those must not run
     * without a created view.
     */
    private lateinit var webview: WebView
    private var authSub: Subscription? = null
    private lateinit var authService: TokenAuthenticationService

    private val paywallHost: Host
        get() = activity as? Host ?: throw IllegalStateException("Unable to get paywall host : $activity is not ${Host::class.java.simpleName}")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_token_auth_login, container, false)
        val typeId = R.id.paywall_login_webview
        // Throws if the id is missing or the view is not a WebView.
        webview = root.findViewById<View>(typeId) as? WebView
                ?: throw IllegalStateException("Unable to find view with id ${root.resources.getResourceEntryName(typeId)} and type WebView")
        configureWebView(webview)
        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        authService = paywallHost.tokenAuthService
        // The client is installed before loadUrl so the first redirect to the target host is
        // already intercepted.
        val redirectClient = RedirectClient(authService.redirectHost, onTarget = { url -> processAuthUrl(url) })
        webview.webViewClient = redirectClient
        webview.loadUrl(authService.authenticateUrl)
    }

    override fun onResume() {
        super.onResume()
        webview.onResume()
    }

    override fun onPause() {
        super.onPause()
        webview.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        authSub?.unsubscribe()
        webview.destroy()
    }

    private fun configureWebView(webview: WebView) {
        val webSettings = webview.settings
        webSettings.javaScriptEnabled = true
        // With this mode a secure page never loads plain HTTP subresources.
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        webview.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        webview.isHorizontalScrollBarEnabled = false
        webview.isVerticalScrollBarEnabled = false
    }


    private fun processAuthUrl(url: String){
        // Only the newest redirect's outcome is reported; an earlier in-flight one is dropped.
        authSub?.unsubscribe()
        // defer delays processResponseForAuthorization until subscription, so it runs on the IO
        // thread. toSingle expects exactly one value.
        authSub = Observable.defer { Observable.just(authService.processResponseForAuthorization(url)) }
                .subscribeOn(Schedulers.io())
                .toSingle()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {auth -> paywallHost.onPaywallAuthorization(auth)},
                        {e -> paywallHost.onPaywallError(e)}
                )

    }

    companion object {

        @JvmStatic
        fun newInstance(): TokenAuthLoginFragment {
            return TokenAuthLoginFragment().apply {
                arguments = Bundle()
            }
        }
    }

    interface Host : PaywallHost {
        val tokenAuthService: TokenAuthenticationService
    }

    /**
     * Compares only the host as parsed by OkHttp. A URL on any other host, or one that cannot be
     * parsed (null host), returns false and the WebView loads it normally.
     */
    class RedirectClient(val targetHost: String,
                         val onTarget: (String) -> Unit): WebViewClient(){
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if(targetHost == url.toHttpUrlOrNull()?.host){
                //Do not have to load this url with web view
                onTarget(url)
                return true
            }
            else return false
        }
    }


}
