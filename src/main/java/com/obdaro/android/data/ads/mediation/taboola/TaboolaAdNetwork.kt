/*
 * Supplies related-content ads for the article context only. Each request builds a Taboola widget
 * page inside a WebView created on the main thread, and emits a Response wrapping that view once
 * the page finishes loading. From then on the Response owns the view and pauses, resumes and
 * destroys it. A subscription cancelled before delivery destroys the view itself.
 */
package com.obdaro.android.data.ads.mediation.taboola

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.AdNetworkParameter
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.data.ads.mediation.AdManager
import com.obdaro.android.data.ads.mediation.AdNetwork
import com.obdaro.android.data.ads.mediation.AdRequest
import com.obdaro.android.data.ads.mediation.AdResponse
import com.obdaro.android.data.ads.mediation.AdTargeting
import org.json.JSONObject
import rx.Emitter
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber

/**
 * Related-content recommendations under an article, from Taboola's web widget: a web view loads
 * the publisher's widget script for the article's url.
 */
class TaboolaAdNetwork(private val config: AdNetworkConfig.Taboola) : AdNetwork.Related {

    /** Only articles get recommendations. */
    override fun createRelatedRequest(contextId: ContextId, param: AdNetworkParameter?): AdRequest.Related? =
        when (contextId) {
            ContextId.ARTICLE -> TaboolaRelatedRequest(config)
            else -> null.also { Timber.d("Unable to create related request for %s", contextId) }
        }

    companion object {
        /**
         * AdManager.create calls this with a config of the Taboola type. Any other subclass
         * throws, which AdManager's build catches and logs, so the network is left out.
         */
        @JvmField
        val FACTORY = AdManager.NetworkFactory { networkConfig, _ ->
            TaboolaAdNetwork(
                networkConfig as? AdNetworkConfig.Taboola
                    ?: throw IllegalStateException("Unable to create Taboola network from config $networkConfig")
            )
        }
    }

    class TaboolaRelatedRequest(private val config: AdNetworkConfig.Taboola) : AdRequest.Related() {
        override val name: String = config.placement
        override val timeOut: Int = config.timeOut

        /**
         * Without the article's url there is nothing to recommend for, so the request completes
         * empty. The widget fills once its page has loaded; a load error is a failure.
         */
        @SuppressLint("SetJavaScriptEnabled")
        override fun requestAd(context: Context, targeting: AdTargeting): Observable<AdResponse.Related> {
            val url = targeting.contentUrl ?: return Observable.empty()
            // BUFFER keeps the single response until the subscriber requests it. subscribeOn puts
            // the WebView's creation and setup on the main thread, which WebView requires.
            return Observable.create<AdResponse.Related>({ emitter ->
                val webView = WebView(context)
                // Set once the response is emitted. After that the Response owns the view, so
                // cancellation must not destroy it.
                var delivered = false
                webView.settings.javaScriptEnabled = true
                webView.webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView, loadedUrl: String?) {
                        delivered = true
                        emitter.onNext(Response(webView))
                        emitter.onCompleted()
                    }

                    @Suppress("OverridingDeprecatedMember")
                    override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
                        emitter.onError(IllegalStateException("Taboola widget failed to load: $description"))
                    }
                }
                emitter.setCancellation {
                    // Posted to the main looper because the WebView must be destroyed on the main
                    // thread.
                    if (!delivered) Handler(Looper.getMainLooper()).post { webView.destroy() }
                }
                // The article url serves as the page's base URL, so relative references resolve
                // against it; it is also sent in the page object.
                webView.loadDataWithBaseURL(url, widgetHtml(url), "text/html", "UTF-8", null)
            }, Emitter.BackpressureMode.BUFFER).subscribeOn(AndroidSchedulers.mainThread())
        }

        private fun widgetHtml(url: String): String {
            // Keyed by the configured page type with the value "auto", plus the url. For example,
            // pageType "article" gives {"article":"auto","url":url}.
            val page = JSONObject().put(config.pageType, "auto").put("url", url)
            val widget = JSONObject()
                .put("mode", config.mode)
                .put("container", CONTAINER)
                .put("placement", config.placement)
                .put("target_type", config.targetType)
            // Queues the page, then the widget aimed at the container div, then a flush. The
            // loader script loads asynchronously after them.
            return """<html><head><meta name="viewport" content="width=device-width,initial-scale=1"></head><body>
<div id="$CONTAINER"></div>
<script>window._taboola = window._taboola || [];
_taboola.push($page);
_taboola.push($widget);
_taboola.push({flush: true});</script>
<script async src="https://cdn.taboola.com/libtrc/${config.publisher}/loader.js"></script>
</body></html>"""
        }
    }

    class Response(private val webView: WebView) : AdResponse.Related {
        override val adView: View
            get() = webView

        override fun onPause() = webView.onPause()

        override fun onResume() = webView.onResume()

        override fun onDestroy() = webView.destroy()
    }
}

/**
 * The id of the div that the widget object names as its container, so the HTML and the JSON must
 * use this same value.
 */
private const val CONTAINER = "taboola-below-article"
