/*
 * A WebView that renders one banner ad's HTML, passes every link the page tries to open to that
 * ad's onClick, and reports an impression each time it is attached to a window. Each setAd call
 * stores the ad, installs a new BannerClient for it and loads its HTML. The client reports
 * onPageFinished either to the caller's callback or, in the Completable variant, to loadBus. For
 * an impression to be reported on an attach, setAd has to run before that attach.
 */
package com.obdaro.android.data.ads.networks.mln

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.RequiresApi
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import rx.Completable
import rx.subjects.BehaviorSubject

class MlnBannerView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyle: Int = 0)
    : WebView(context, attributeSet, defStyle) {

    /**
     * Last ad passed to either setAd. It stays null until the first call, and while it is null
     * attaching reports no impression.
     */
    private var bannerAd: MlnAd.Banner? = null

    /**
     * A BehaviorSubject replays the latest finished banner to new subscribers, so a Completable
     * subscribed after onPageFinished still completes.
     */
    private val loadBus = BehaviorSubject.create<MlnAd.Banner>()

    // Held by the view because BannerClient keeps its listener only weakly.
    private val loadListener: (MlnAd.Banner) -> Unit = loadBus::onNext


    init {
        this.isVerticalScrollBarEnabled = false
        this.isHorizontalFadingEdgeEnabled = false
        settings.apply {
            cacheMode = WebSettings.LOAD_NO_CACHE
            javaScriptEnabled = true
        }

        isFocusable = false
        isFocusableInTouchMode = false

    }

    /**
     * Callback variant. BannerClient holds onFinish through WeakRef, so the callback can be
     * dropped if nothing else references it.
     */
    fun setAd(bannerAd: MlnAd.Banner, onFinish: ((MlnAd.Banner)-> Unit)?) {
        this.bannerAd = bannerAd
        webViewClient = BannerClient(bannerAd, onFinish)

        // BASE_URL is the base that relative URLs in the ad HTML resolve against, and BLANK_PAGE
        // is the history URL for this load.
        loadDataWithBaseURL(BASE_URL, bannerAd.htmlContent, MIME_TYPE, ENCODING, BLANK_PAGE)

    }

    /**
     * The returned Completable waits for the first finished banner equal to bannerAd, and only
     * then completes.
     */
    fun setAd(bannerAd: MlnAd.Banner): Completable {
        this.bannerAd = bannerAd
        webViewClient = BannerClient(bannerAd, loadListener)

        loadDataWithBaseURL(BASE_URL, bannerAd.htmlContent, MIME_TYPE, ENCODING, BLANK_PAGE)

        return loadBus.asObservable()
            .filter { it == bannerAd }
            .first()
            .toCompletable()

    }


    /**
     * Runs on every attach, so a view that is detached and re-attached reports the same ad's
     * impression again.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        bannerAd?.onImpression()
    }


    /**
     * Bound to a single ad. setAd replaces the whole client rather than changing it.
     */
    private class BannerClient(private val bannerAd: MlnAd.Banner, onFinish: ((MlnAd.Banner)-> Unit)?): WebViewClient(){
        // Held weakly so the client does not keep the caller alive
        private val listener by WeakRef<(MlnAd.Banner) -> Unit>(onFinish)

        @Suppress("OverridingDeprecatedMember")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            bannerAd.onClick(view.context, url)
            return true
        }

        @RequiresApi(Build.VERSION_CODES.N)
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            bannerAd.onClick(view.context, request.url.toString())
            return true
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)

            // Does nothing if onFinish was null or its weakly held lambda has been collected.
            listener?.invoke(bannerAd)
        }
    }

    companion object {
        private const val ENCODING = "UTF-8"
        private const val MIME_TYPE = "text/html"
        private const val BLANK_PAGE = "about:blank"
        private const val BASE_URL = "http://www.adbanner.example"

    }
}
