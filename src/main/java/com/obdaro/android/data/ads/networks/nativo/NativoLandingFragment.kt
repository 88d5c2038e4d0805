/*
 * Hosts a Nativo sponsored-article landing page as a fragment, which also serves as the SDK's
 * landing-page template and section adapter. The ad travels as raw JSON in the fragment arguments
 * and is parsed in onCreate. onCreateView binds the views and then fills them, and the article
 * loads into a WebView whose client marks when the page is done. When the SDK reports the content
 * page finished, the fragment prefetches an ad for the same section. Either adapter callback,
 * success or failure, then places an ad into the container. A layout-request loop runs between
 * onResume and onPause.
 */
package com.obdaro.android.data.ads.networks.nativo

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.obdaro.android.tools.data.CacheUtils
import com.obdaro.android.ui.application.AppStateManager
import com.ixrotor.android.mln.kotlin.extensions.articleConfig
import com.ixrotor.android.mln.kotlin.extensions.postLoop
import com.newssynergy.farm.R
import com.squareup.picasso.Picasso
import java.util.Date
import java.util.Random
import kotlin.reflect.KClass
import net.nativo.sdk.NativoSDK
import net.nativo.sdk.ntvadtype.NtvBaseInterface
import net.nativo.sdk.ntvadtype.landing.NtvLandingPageInterface
import net.nativo.sdk.ntvcore.NtvAdData
import net.nativo.sdk.ntvcore.NtvSectionAdapter
import org.json.JSONObject
import timber.log.Timber

@Suppress("MemberVisibilityCanBePrivate")
class NativoLandingFragment : Fragment(), NtvLandingPageInterface, NtvSectionAdapter {

    companion object {
        @JvmStatic
        val TAG = NativoLandingFragment::class.java.simpleName
        private const val EXTRA_AD_JSON = "NativoLandingFragment.EXTRA_AD_JSON"

        /**
         * Creates a landing fragment carrying the ad's raw JSON as an argument.
         */
        @JvmStatic
        fun newFragment(adData: NtvAdData): NativoLandingFragment {
            // The ad is kept as its JSON string in the arguments Bundle, so it is still there when
            // the system recreates the fragment and onCreate parses it again.
            return NativoLandingFragment().apply {
                arguments = Bundle().apply {
                    putString(EXTRA_AD_JSON, adData.rawContent.toString())
                }
            }
        }
    }

    /**
     * Tracks when the page has loaded and sends every link the page tries to follow to an outside
     * app instead of loading it in place.
     */
    class WebClient : WebViewClient() {

        var hasFinished = false

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // A layout is requested once loading ends, and the flag is set so the loop in
            // requestWebLayout can stop.
            view?.requestLayout()
            hasFinished = true
        }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            return handleUri(view, Uri.parse(url))
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            return handleUri(view, request?.url)
        }

        private fun handleUri(view: WebView?, uri: Uri?): Boolean {
            val c = view!!.context
            // The link is opened with ACTION_VIEW in the BROWSABLE category, and this app's
            // package name is passed as the browser application id extra.
            c.startActivity(Intent(Intent.ACTION_VIEW, uri).apply {
                addCategory(Intent.CATEGORY_BROWSABLE)
                putExtra(
                    "com.android.browser.application_id",
                    c.packageName
                )
            })
            // Returning true tells the WebView not to load the URL itself, so the article page
            // never navigates away.
            return true
        }
    }

    // Logic properties
    private lateinit var adData: NtvAdData
    /**
     * Holds the Runnable from postLoop so that stopWebLayout can remove the same instance from the
     * view's queue.
     */
    private var layoutLoop: Runnable? = null

    // View properties
    private lateinit var adContainerView: ViewGroup
    private lateinit var titleView: TextView
    private lateinit var authorImageView: ImageView
    private lateinit var authorBylineView: TextView
    private lateinit var previewImageView: ImageView
    private lateinit var webContentView: WebView
    private lateinit var webClient: WebClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing argument makes the fragment fail at once with IllegalStateException, because
        // no other member can work without adData.
        arguments?.getString(EXTRA_AD_JSON)?.let {
            adData = NtvAdData.initWithAdContent(JSONObject(it))
        } ?: throw IllegalStateException("Unable to start Nativo Landing Fragment without ad json.")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_nativo_native_landing_page, container, false).apply {
            // bindViews must run first, because configureNativeElements writes to the lateinit
            // views it assigns.
            bindViews(this)
            configureNativeElements()
        }
    }

    override fun onResume() {
        super.onResume()
        // Resumes the WebView and restarts the layout loop, which onPause stopped.
        webContentView.onResume()
        requestWebLayout()
    }

    override fun onPause() {
        super.onPause()
        webContentView.onPause()
        stopWebLayout()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Loads a blank page before destroy so the article's content stops before the WebView is
        // released.
        webContentView.loadUrl("about:blank")
        webContentView.destroy()
    }

    /**
     * Repeatedly requests a layout on the web view until the web client reports the page as finished.
     */
    @Suppress("UNUSED")
    fun requestWebLayout() {
        // Each pass requests a layout and returns true while the client has not yet seen the page
        // finish. That return value decides whether postLoop repeats the pass.
        layoutLoop = webContentView.postLoop(500, 1000) {
            it.requestLayout()
            Timber.i("Looping to request layout and will repeat = ${!webClient.hasFinished}")
            !webClient.hasFinished
        }
    }

    @Suppress("UNUSED")
    fun stopWebLayout() {
        // If no loop was ever started, layoutLoop is null and nothing is removed.
        layoutLoop?.let {
            webContentView.removeCallbacks(it)
        }
    }

    /**
     * Puts an ad for the article's section into adContainerView, with this fragment as the adapter
     * and a new random int on each call.
     */
    private fun tryPlaceAd() {
        NativoSDK.getInstance()
            .placeAdInView(
                webContentView,
                adContainerView,
                adData.sectionUrl,
                Random().nextInt(),
                this,
                null
            )
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun configureNativeElements() {
        // The byline goes through a string resource with the author name as its format argument.
        // The two images load asynchronously through Picasso.
        titleView.text = adData.title
        authorBylineView.text = getString(R.string.nativo_author_string, adData.authorName)
        Picasso.get().load(adData.authorImageURL).into(authorImageView)
        Picasso.get().load(adData.previewImageURL).into(previewImageView)
        webContentView.loadUrl(adData.sponsoredArticleURL)
    }

    /**
     * Finds the view with the given id inside [parent] and fails if it is missing or of another type.
     */
    private fun <T : View> findView(parent: View, id: Int, type: KClass<T>): T {
        // isInstance returns false for null, so both a missing id and a view of the wrong class
        // raise the exception below.
        val view = parent.findViewById<View>(id)
        if (!type.java.isInstance(view)) {
            throw IllegalStateException("Unable to find view with id ${parent.resources.getResourceEntryName(id)} and type ${type.java.simpleName}")
        }
        return type.java.cast(view)
    }

    /// Landing Page Protocols
    override fun contentWebViewOnPageFinished() {
        // Prefetch an ad for the section
        NativoSDK.getInstance().prefetchAdForSection(
           adData.sectionUrl,
            this,
            null
        )
    }

    /**
     * Load errors are only logged, and the page stays as it is.
     */
    override fun contentWebViewOnReceivedError(error: String?) {
        Timber.w("Nativo Landing Page error: $error")
    }

    /**
     * The fragment's root view doubles as the ad container that tryPlaceAd fills.
     */
    override fun getAdContainerView(): View = adContainerView
    /// end Landing Page Protocols

    override fun getPreviewImageView(): ImageView = previewImageView
    override fun getTitleLabel(): TextView = titleView
    override fun getAuthorImageView(): ImageView = authorImageView
    override fun getAuthorNameLabel(): TextView = authorBylineView
    override fun getContentWebView(): WebView = webContentView
    /**
     * This layout has no date or preview-text views, so those getters return null and the date
     * formats to an empty string.
     */
    override fun formatDate(date: Date?): String = ""
    override fun getDateLabel(): TextView? = null
    /**
     * Returns the same layout that onCreateView inflates.
     */
    override fun getLayout(context: Context?): Int = R.layout.fragment_nativo_native_landing_page
    override fun getPreviewTextLabel(): TextView? = null
    override fun contentWebViewShouldScroll(): Boolean = false
    override fun bindViews(view: View?) {
        // The inflated root must be a ViewGroup, because every child lookup and ad placement uses
        // it as the container.
        adContainerView = (view as? ViewGroup) ?: throw IllegalStateException("Unable to bind views for Nativo Landing Page because base view is null or not a ViewGroup.")
        titleView = findView(adContainerView, R.id.content_title, TextView::class)
        authorImageView = findView(adContainerView, R.id.author_image, ImageView::class)
        authorBylineView = findView(adContainerView, R.id.author_byline, TextView::class)
        previewImageView = findView(adContainerView, R.id.preview_image, ImageView::class)
        webContentView = findView(adContainerView, R.id.web_content, WebView::class)
        // The WebView gets the article configuration and a "webview" folder in internal cache
        // before the client is attached.
        webContentView.articleConfig(CacheUtils.getInternalCacheDir(webContentView.context, "webview"))
        // The client is kept in a field so the layout loop can read its hasFinished flag.
        webClient = WebClient().apply {
            webContentView.webViewClient = this
        }

        // The sponsored banner is tinted with the current app theme colour.
        findView(adContainerView, R.id.nativo_sponsored_content_banner, TextView::class).apply {
            setTextColor(AppStateManager.getAppThemeTinter().color)
        }
    }

    /// NtvSectionAdapter
    override fun hasbuiltView(view: View?, baseView: NtvBaseInterface?, adContent: NtvAdData?) {  }
    /**
     * Prefetch failure still leads to a placement attempt, so both outcomes of the prefetch end in
     * tryPlaceAd.
     */
    override fun onFail(sectionUrl: String?) {
        tryPlaceAd()
    }
    override fun onReceiveAd(sectionUrl: String?, nativoAd: NtvAdData?) {
        tryPlaceAd()
    }
    override fun needsDisplayLandingPage(sectionUrl: String?, adId: Int) {  }
    override fun needsDisplayClickOutURL(sectionUrl: String?, clickOutUrl: String?) {  }
    override fun registerLayoutClassForIndex(index: Int, template: NtvAdData.NtvAdTemplateType?): Class<*>? = null
    /**
     * Ads are allowed at every index.
     */
    override fun shouldPlaceAdAtIndex(sectionUrl: String?, index: Int): Boolean = true
    /// end NtvSectionAdapter
}
