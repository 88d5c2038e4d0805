/*
 * Lays out one article page as a single vertical stack: an optional subscription topper, a native
 * header view, a fold ad, the web article shown through a scroll proxy, filler space, a footer ad,
 * related content (a Taboola frame or up to three native items), a bottom ad, a loading cover with
 * spinner, and a next label. Callers attach content through setupWebView, loadWebContent and the
 * setFoldAd, setFooterAd, setRelated and setBottomAd setters. Each of five loaded flags calls
 * doneLoading when it changes, and the cover is lifted only once all five are true. Signals from
 * the web page arrive through SignalReceiver and are forwarded to the view holder given in
 * setupWebView. Card mode animates a progress value from 0 to 100 that scales the side and top
 * margins and the corner radius, and onMeasure and onLayout read it on every pass.
 */
package com.obdaro.android.ui.article.views.viewgroup

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.getSize
import android.view.View.MeasureSpec.makeMeasureSpec
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.PathInterpolator
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.obdaro.android.data.ads.mediation.AdResponse
import com.obdaro.android.data.webservice.utils.WebUtils
import com.obdaro.android.mln.web.signals.AppEventSignal
import com.obdaro.android.mln.web.signals.NavigationSignal
import com.obdaro.android.mln.web.signals.OpenSignal
import com.obdaro.android.mln.web.signals.SignalReceiver
import com.obdaro.android.tools.data.CacheUtils
import com.obdaro.android.ui.article.utils.ArticleTemplate
import com.obdaro.android.ui.article.views.activities.ArticleStream
import com.obdaro.android.ui.article.views.adapters.ArticleAdapter
import com.obdaro.android.ui.article.views.viewholders.HybridArticleViewHolder
import com.obdaro.android.ui.components.views.ScrollProxyFrame
import com.obdaro.android.ui.utils.web.ExtensibleWebClient
import com.obdaro.android.ui.utils.web.MLNSignalExtension
import com.obdaro.mlndata.content.Subcategory
import com.google.android.material.materialswitch.MaterialSwitch
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.kotlin.extensions.articleConfig
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import com.ixrotor.android.mln.kotlin.extensions.allViews
import com.ixrotor.android.mln.kotlin.extensions.dp
import com.ixrotor.android.mln.kotlin.extensions.dpFloat
import com.ixrotor.android.mln.kotlin.extensions.getDensity
import com.ixrotor.android.mln.kotlin.extensions.getHeight
import com.ixrotor.android.mln.kotlin.extensions.getMargins
import com.ixrotor.android.mln.kotlin.extensions.getTop
import com.ixrotor.android.mln.kotlin.extensions.getWidth
import com.ixrotor.android.mln.kotlin.extensions.isNotGone
import com.ixrotor.android.mln.kotlin.extensions.isVisible
import com.ixrotor.android.mln.kotlin.extensions.placeView
import com.newssynergy.farm.R
import com.squareup.picasso.Picasso

import kotlin.math.max
import kotlin.properties.Delegates

import timber.log.Timber

/**
 * Measures and places its children by hand, so every child needs margin layout params. The
 * generateLayoutParams overrides below provide these.
 */
class ArticleViewGroup @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyle: Int = 0)
    : ViewGroup(context, attributeSet, defStyle), SignalReceiver {

    /**
     * Told the new top of this view whenever offsetTopAndBottom moves it; the scroll proxy
     * registers itself in init.
     */
    interface OffsetListener {
        /**
         * Receives the view's top after the offset has been applied.
         */
        fun onOffsetTopAndBottom(overlordTop: Int?)
    }

    /**
     * Unloaded after unload, Loading after startLoading, and Loaded once stopLoading has run.
     */
    enum class LoadState {
        Unloaded,
        Loading,
        Loaded
    }

    /**
     * Public and mutable; the add, remove and clear methods below edit this same list.
     */
    var offsetListeners: MutableList<OffsetListener> = mutableListOf<OffsetListener>()

    /**
     * Changed only by setCardMode; decides which way the progress animator runs and the native
     * view's elevation.
     */
    private var isCardMode: Boolean = false
    /**
     * Gets animatedProgress divided by 100, a value from 0 to 1, each time that value changes.
     */
    var cardProgressListener: HybridArticleViewHolder.CardProgressListener? by WeakRef(null)
    /**
     * Runs from 100 down to 0 over 150 ms when started, and from 0 up to 100 when reversed. Each
     * frame stores the value and asks for a new measure and layout, so margins and radius follow
     * the animation.
     */
    private val cardProgressAnimator = ValueAnimator.ofFloat(100f, 0f).apply {
        addUpdateListener {
            animatedProgress = it.animatedValue as Float
            refresh()
        }
        interpolator = AccelerateInterpolator(2f)
        duration = 150
    }
    /**
     * Observable so the card listener hears only real changes. A value of 50 reaches it as 0.5.
     */
    private var animatedProgress: Float by Delegates.observable(0f) { p, old, new ->
        if (old != new) {
            cardProgressListener?.onCardProgress(new.div(100))
        }
    }
    /**
     * Copied from animatedProgress at the start of onMeasure, so the margin getters give the same
     * numbers in measure and in the layout that follows.
     */
    private var currentProgress: Float = 0f

    val subscriptionTopper: ConstraintLayout
    val topicNameView: TextView
    val subscriptionSwitch: MaterialSwitch
    /**
     * Set by showTopper; displayTopper hides the topper whenever this is false.
     */
    private var canShowTopper: Boolean = false

    private val cardBackground: View
    private val contentCoverView: View
    private val loadingSpinner: ProgressBar

    /**
     * Supplied by setNativeLayout; it is measured and placed only when non-null.
     */
    private var nativeLayout: View? = null

    /**
     * Setting this removes the old ad view from this group and adds the new one, so callers only
     * assign it. Assigning the same view again does nothing.
     */
    private var foldAdView: View? by Delegates.observable(null) { p, old, new ->
        if (old != new) {
            old?.let {
                removeView(it)
            }
            new?.let {
                addView(it)
            }
        }
    }
    private val foldAdDisclaimer: TextView
    /**
     * Set from the ad response; showContent shows the disclaimer only when a fold ad view exists
     * as well.
     */
    private var showFoldDisclaimer: Boolean = false

    val webView: WebView
    private val scrollProxy: ScrollProxyFrame
    /**
     * True only when loadWebContent received HTML; showContent keeps the scroll proxy gone
     * otherwise.
     */
    private var canShowScrollProxy : Boolean = false

    /**
     * Same swap-on-assign rule as foldAdView, for the ad below the article.
     */
    private var footerAdView: View? by Delegates.observable(null) { p, old, new ->
        if (old != new) {
            old?.let {
                removeView(it)
            }
            new?.let {
                addView(it)
            }
        }
    }
    private val footerAdDisclaimer: TextView
    private var showFooterDisclaimer: Boolean = false
    private val taboolaView: FrameLayout
    private val relatedTextView: TextView
    private val relatedViews: List<View>
    /**
     * Same swap-on-assign rule as foldAdView, for the ad at the end of the stack.
     */
    private var bottomAdView: View? by Delegates.observable(null) { p, old, new ->
        if (old != new) {
            old?.let {
                removeView(it)
            }
            new?.let {
                addView(it)
            }
        }
    }
    private val bottomAdDisclaimer: TextView
    private var showBottomDisclaimer: Boolean = false
    private val nextLabel: TextView

    /**
     * Each of the five loaded flags calls doneLoading only when its value actually flips, so
     * setting one to true twice counts once.
     */
    private var foldAdLoaded: Boolean by Delegates.observable(false) { p, old, new ->
        if (old != new) {
            doneLoading()
        }
    }
    private var webViewLoaded: Boolean by Delegates.observable(false) { p, old, new ->
        if (old != new) {
            doneLoading()
        }
    }
    private var footerAdLoaded: Boolean by Delegates.observable(false) { p, old, new ->
        if (old != new) {
            doneLoading()
        }
    }
    private var relatedLoaded: Boolean by Delegates.observable(false) { p, old, new ->
        if (old != new) {
            doneLoading()
        }
    }
    private var bottomAdLoaded: Boolean by Delegates.observable(false) { p, old, new ->
        if (old != new) {
            doneLoading()
        }
    }

    /**
     * Guards stopLoading so its one-time steps run once for each load.
     */
    private var loadingState : LoadState = LoadState.Unloaded

    private var canShowTaboolaAd = false
    private var canShowRelated = false
    /**
     * Fixed set of inflated children that onMeasure always measures; the three ad views and the
     * native view are measured separately because they can be null.
     */
    private val heightableViews: List<View>
    private var holder: HybridArticleViewHolder? = null

    /**
     * One Point reused for every placement in onLayout, so layout allocates nothing per child.
     */
    private val cursor = Point()
    /**
     * One flag for each of the three related views, by index; a slot shows only when
     * canShowRelated is true as well.
     */
    private val canShowRelatedlist = mutableListOf(false, false, false)
    private var canShowNext = false
    /**
     * Filler height from the last onMeasure: how far the content falls short of the parent's
     * height. onLayout moves the cursor down by it after the article.
     */
    private var extraPadding = 0

    private val topperInterpolator = PathInterpolator(.34f, 1.16f, .74f, 1f)
    /**
     * The last transition value, kept so onLayout can apply the topper translation again after
     * children have moved.
     */
    private var transitionPercent: Float? = null

    init {
        // Inflates straight into this group, so the layout's children become direct children and
        // can be found by id below.
        LayoutInflater.from(context).inflate(R.layout.article_view_group_layout, this, true)
        cardBackground = findViewOrThrow(R.id.card_background)
        subscriptionTopper = findViewOrThrow(R.id.subscription_topper)
        topicNameView = subscriptionTopper.findViewOrThrow(R.id.topic_name)
        subscriptionSwitch = subscriptionTopper.findViewOrThrow(R.id.deally_bop)
        contentCoverView = findViewOrThrow(R.id.content_cover)
        loadingSpinner = findViewOrThrow(R.id.loading_spinner)
        foldAdDisclaimer = findViewOrThrow(R.id.fold_ad_disclaimer)

        scrollProxy = findViewOrThrow(R.id.scroll_proxy)
        // Registered before anything else can move the view, so the proxy hears every offset.
        addOffsetListener(scrollProxy)
        webView = findViewOrThrow(R.id.web_view)
        footerAdDisclaimer = findViewOrThrow(R.id.footer_ad_disclaimer)
        taboolaView = findViewOrThrow(R.id.taboola_frame)
        relatedTextView = findViewOrThrow(R.id.related_article)
        relatedViews = intArrayOf(R.id.related_1, R.id.related_2, R.id.related_3)
            .map { id: Int -> findViewOrThrow<View>(id) }
        bottomAdDisclaimer = findViewOrThrow(R.id.bottom_ad_disclaimer)
        nextLabel = findViewOrThrow(R.id.next_label)
        // The order here is only the measure order; the height sum in onMeasure does not depend on
        // it.
        heightableViews = listOf(subscriptionTopper, foldAdDisclaimer, scrollProxy, footerAdDisclaimer, taboolaView, relatedTextView) +
                relatedViews[0] + relatedViews[1] + relatedViews[2] + listOf(bottomAdDisclaimer, nextLabel)
    }

    // Finds a child of the given type or fails with the id's resource name
    private inline fun <reified T : View> View.findViewOrThrow(id: Int): T =
        findViewById<View>(id) as? T
            ?: throw IllegalStateException("Unable to find view with id ${resources.getResourceEntryName(id)} and type ${T::class.java.simpleName}")

    /**
     * Scales 16 dp by progress. If dp(16) is 32 px, progress 50 gives 16 px on each side, progress
     * 0 gives 0 and progress 100 gives 32.
     */
    private val currentLeftRightMargins: Int
        get() = (currentProgress * .01 * dp(16)).toInt()

    /**
     * Same scaling with 12 dp, used once above the first child.
     */
    private val currentTopMargin: Int
        get() = (currentProgress * .01 * dp(12)).toInt()

    /**
     * True makes the radius a full 3 dp; otherwise it follows the animation progress. setCardMode
     * passes isCardMode here, so card mode always gets the full radius.
     */
    private fun currentCornerRadius(isFooter: Boolean): Float {
        val progress = if (isFooter) 100f else currentProgress
        return (progress * .01 * dp(3)).toFloat()
    }

    /**
     * Called after visibility or size changes so the view both redraws and runs measure and layout
     * again.
     */
    private fun refresh() {
        invalidate()
        requestLayout()
    }

    /**
     * Shows whatever has arrived so far on every flag change. Only when all five flags are true
     * does it lift the cover and tell the holder.
     */
    private fun doneLoading() {
        val loaded = foldAdLoaded && webViewLoaded && footerAdLoaded && relatedLoaded && bottomAdLoaded
        showContent(true)
        if (loaded) {
            stopLoading()
            holder?.doneLoading()
        }
    }

    /**
     * The width comes straight from the spec. The height is the larger of the parent's height and
     * the content height, plus the spinner area while the cover is showing.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = getSize(widthMeasureSpec)
        currentProgress = animatedProgress
        //we need a manual measure process
        val lR = currentLeftRightMargins * 2
        val vM = currentTopMargin
        var dataHeight = 0
        // Every child in the list is measured, but only VISIBLE ones add to the height; INVISIBLE
        // and GONE ones add nothing here.
        heightableViews.forEach {
            measureChildWithMargins(it, widthMeasureSpec, lR, heightMeasureSpec, 0)
            if (it.visibility == View.VISIBLE) {
                dataHeight += it.measuredHeight + getTop(getMargins(it))
            }
        }
        foldAdView?.let {  view ->
            measureChildWithMargins(view, widthMeasureSpec, lR, heightMeasureSpec, 0)
            if (view.visibility == View.VISIBLE) {
                dataHeight += view.measuredHeight + getTop(getMargins(view))
            }
        }
        footerAdView?.let {  view ->
            measureChildWithMargins(view, widthMeasureSpec, lR, heightMeasureSpec, 0)
            if (view.visibility == View.VISIBLE) {
                dataHeight += view.measuredHeight + getTop(getMargins(view))
            }
        }
        bottomAdView?.let { view ->
            measureChildWithMargins(view, widthMeasureSpec, lR, heightMeasureSpec, 0)
            if (view.visibility == View.VISIBLE) {
                dataHeight += view.measuredHeight + getTop(getMargins(view))
            }
        }
        // Unlike the views above, the native view counts toward the height while it is INVISIBLE
        // too, because the test here is only for GONE.
        nativeLayout?.let { view ->
            measureChildWithMargins(view, widthMeasureSpec, lR, heightMeasureSpec, 0)
            if (view.visibility != View.GONE) {
                dataHeight += view.measuredHeight + getTop(getMargins(view))
            }
        }

        dataHeight += vM
        // With no ViewGroup parent this becomes MATCH_PARENT, which is -1. extraPadding then
        // clamps to 0, and height falls back to the content height.
        val parentHeight = parent.let {
            if (it is ViewGroup) {
                it.measuredHeight
            } else {
                ViewGroup.LayoutParams.MATCH_PARENT
            }
        }
        // For example, a parent of 2000 px and content of 1500 px give 500 px of filler; content
        // taller than the parent gives 0.
        extraPadding = max(0, parentHeight - dataHeight)

        // The spinner area is the filler plus 100 dp, so while loading the view reaches at least a
        // screen's height below the content.
        val spinnerHeight = extraPadding + dp(100)
        val coverPaddedHeight = if (contentCoverView.visibility == View.VISIBLE) dataHeight + spinnerHeight else dataHeight
        val height = max(coverPaddedHeight, parentHeight)

        // Height of the topper and native card, including the native view's top margin; the cover
        // starts below this.
        val cardHeight = subscriptionTopper.measuredHeight + (nativeLayout?.measuredHeight ?: 0) + (nativeLayout?.let { getMargins(it)?.let { l -> getTop(l) } } ?: 0)
        val coverHeight = parentHeight - (cardHeight) //parent height minus the card (topper + native) and its top margin
        // The cover fills the rest of the parent's height plus the spinner area, clamped at 0 so a
        // negative size never becomes the spec.
        measureChildWithMargins(contentCoverView, widthMeasureSpec, lR, makeMeasureSpec(max(0,coverHeight + spinnerHeight), EXACTLY), 0)
        measureChildWithMargins(loadingSpinner, widthMeasureSpec, lR, heightMeasureSpec, 0)
        // The card background is forced to the view's full final height so it sits behind every
        // child.
        measureChildWithMargins(cardBackground, widthMeasureSpec, lR, makeMeasureSpec(height,
                EXACTLY), 0)
        setMeasuredDimension(width, height)
    }

    /**
     * Places children top to bottom from the cursor, centring the ad views and the Taboola frame
     * horizontally. y adds up the height of visible children and is later used for the spinner's
     * top.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var y = paddingTop

        // The inset matches the one used in onMeasure, taken from the same progress snapshot.
        val lR = paddingStart + (currentLeftRightMargins)
        y += currentTopMargin

        cursor.set(lR, y)
        // The background is placed at the same starting point as the first child, and the cursor
        // is set back to it afterwards.
        placeView(cardBackground, cursor)

        cursor.set(lR, y)

        //region subscription topper
        if (subscriptionTopper.isNotGone) {
            cursor.x = lR
            placeView(subscriptionTopper, cursor)
            if (subscriptionTopper.isVisible) {
                y += subscriptionTopper.measuredHeight + getHeight(getMargins(subscriptionTopper))
            }
        }
        //endregion

        nativeLayout?.let {
            if (it.isNotGone) {
                cursor.x = lR
                placeView(it, cursor)
                if (it.isVisible) {
                    y += it.measuredHeight + getHeight(getMargins(it))
                }
            }
        }

        //region fold ad
        foldAdView?.let {
            if (it.isNotGone) {
                // Centres the ad within the width left after its horizontal margins.
                cursor.x = lR + (width - it.measuredWidth - getWidth(getMargins(it))) / 2
                placeView(it, cursor)
                if (it.isVisible) {
                    y += it.measuredHeight + getHeight(getMargins(it))
                }
                // The disclaimer is placed only together with its ad view, so it cannot appear
                // without one.
                if (foldAdDisclaimer.isNotGone) {
                    cursor.x = lR
                    placeView(foldAdDisclaimer, cursor)
                    if (foldAdDisclaimer.isVisible) {
                        y += foldAdDisclaimer.measuredHeight + getHeight(getMargins(foldAdDisclaimer))
                    }
                }
            }
        }
        //endregion

        //region article
        if (scrollProxy.isNotGone) {
            cursor.x = lR
            placeView(scrollProxy, cursor)
            if (scrollProxy.isVisible) {
                y += scrollProxy.measuredHeight + getHeight(getMargins(scrollProxy))
            }
        }
        //endregion

        //region buffer
        cursor.y += extraPadding
        //endregion

        //region footer ad
        footerAdView?.let {
            if (it.isNotGone) {
                cursor.x = lR + (width - it.measuredWidth - getWidth(getMargins(it))) / 2
                placeView(it, cursor)
                if (it.isVisible) {
                    y += it.measuredHeight + getHeight(getMargins(it))
                }
                if (footerAdDisclaimer.isNotGone) {
                    cursor.x = lR
                    placeView(footerAdDisclaimer, cursor)
                    if (footerAdDisclaimer.isVisible) {
                        y += footerAdDisclaimer.measuredHeight + getHeight(getMargins(footerAdDisclaimer))
                    }
                }
            }
        }
        //endregion

        //region related
        //taboola
        if (taboolaView.isNotGone) {
            cursor.x = lR + (width - taboolaView.measuredWidth) / 2
            placeView(taboolaView, cursor)
            if (taboolaView.isVisible) {
                y += taboolaView.measuredHeight + getHeight(getMargins(taboolaView))
            }
        }

        //content
        if (relatedTextView.isNotGone) {
            cursor.x = lR
            placeView(relatedTextView, cursor)
            if (relatedTextView.isVisible) {
                y += relatedTextView.measuredHeight + getHeight(getMargins(relatedTextView))
            }
        }
        relatedViews.forEach {
            if (it.isNotGone) {
                cursor.x = lR
                placeView(it, cursor)
                if (it.isVisible) {
                    y += it.measuredHeight + getHeight(getMargins(it))
                }
            }
        }
        //endregion

        //region bottom ad
        bottomAdView?.let {
            if (it.isNotGone) {
                cursor.x = lR + (width - it.measuredWidth - getWidth(getMargins(it))) / 2
                placeView(it, cursor)
                if (it.isVisible) {
                    y += it.measuredHeight + getHeight(getMargins(it))
                }
                if (bottomAdDisclaimer.isNotGone) {
                    cursor.x = lR
                    placeView(bottomAdDisclaimer, cursor)
                    if (bottomAdDisclaimer.isVisible) {
                        y += bottomAdDisclaimer.measuredHeight + getHeight(getMargins(bottomAdDisclaimer))
                    }
                }
            }
        }
        //endregion

        val contentBottom = cursor.y

        // Cover and spinner are placed after the content. The spinner is centred horizontally on
        // the cover and its top is y, the summed height of visible content.
        if (contentCoverView.isNotGone) {
            cursor.x = lR
            placeView(contentCoverView, cursor)
            val spinnerOffset = contentCoverView.measuredWidth / 2 - loadingSpinner.measuredWidth / 2
            cursor.set(spinnerOffset, y)
            placeView(loadingSpinner, cursor)
        }

        // Restores the cursor to the end of the content, so the next label follows the content and
        // not the spinner.
        cursor.y = contentBottom

        //Continue Reading Note
        if (nextLabel.isNotGone) {
            cursor.x = lR
            placeView(nextLabel, cursor)
        }

        // Placing children resets nothing about translation, but positions may have moved, so the
        // topper offset is recomputed from the native view's new top.
        updateTopperTransition(transitionPercent)
    }

    /**
     * After the move, listeners get the new top, not the offset that was applied.
     */
    override fun offsetTopAndBottom(offset: Int) {
        super.offsetTopAndBottom(offset)
        offsetListeners.forEach {
            it.onOffsetTopAndBottom(top)
        }
    }

    /**
     * Wraps the defaults in margin params, which measureChildWithMargins needs; views added
     * without params get these.
     */
    override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams {
        return ViewGroup.MarginLayoutParams(super.generateDefaultLayoutParams())
    }

    override fun generateLayoutParams(attrs: AttributeSet?): ViewGroup.LayoutParams {
        return ViewGroup.MarginLayoutParams(context, attrs)
    }

    override fun generateLayoutParams(p: ViewGroup.LayoutParams?): ViewGroup.LayoutParams {
        return ViewGroup.MarginLayoutParams(p)
    }

    /**
     * The height is in page units and is multiplied by display density to get pixels. Views may
     * only change on the UI thread, so the work is posted there. The context must be an Activity,
     * or the cast throws.
     */
    fun resizeWebView(height: Float) {
        (context as Activity).runOnUiThread {
            val webViewContent = height * context.getDensity()
            scrollProxy.resizeTo(webViewContent.toInt())
            refresh()
        }
    }

    /**
     * Keeps the holder for signal forwarding and the done-loading callback. The web client carries
     * an extension that sends page signals back to this view.
     */
    fun setupWebView(holder: HybridArticleViewHolder, chromeClient: WebChromeClient?) {
        this.holder = holder

        val client = ExtensibleWebClient().apply {
            addExtension(MLNSignalExtension(this@ArticleViewGroup))
        }

        val cacheDir = CacheUtils.getInternalCacheDir(webView.context, "webview")
        webView.articleConfig(cacheDir)
        webView.webViewClient = client
        // A default chrome client is installed when none is given.
        webView.webChromeClient = chromeClient ?: WebChromeClient()
    }

    /**
     * Hides the article until loading completes. With null HTML nothing is loaded, and the scroll
     * proxy stays hidden for this article.
     */
    fun loadWebContent(template: ArticleTemplate, htmlString: String?, subcategory: Subcategory) {
        showWebView(false)
        canShowScrollProxy = htmlString != null
        htmlString?.let { body ->
            val articleSource = body.replace("[[CLOSING_SCRIPT]]", "</script>", true)
            val bodyTemplate = template.getTemplateForSubcategory(subcategory)
            // The article goes into the subcategory's template in place of the source marker
            // (matched ignoring case). The code marker is then replaced, matching case, with a
            // script that defines an application object.
            val populatedBody = bodyTemplate.replace("<!--ARTICLE_SOURCE-->", articleSource, true)
                    .replace("<!--ARTICLE_CODE-->", "var application = { \"appVersion\":\"4.32.0.x\" };")
            // The base URL comes from the same subcategory as the template, so relative resources
            // resolve against it.
            webView.loadDataWithBaseURL(template.getTemplateBaseUrlForSubcategory(subcategory), populatedBody, "text/html", "utf-8", null)
        }
    }

    /**
     * Sets the size on the WebView settings and also sends the page a setFontSize call. The
     * relayout is posted so it runs after the call has been queued.
     */
    fun setFontSize(fontSize: Int) {
        webView.settings.defaultFontSize = fontSize
        val command = "setFontSize"
        val data = "0"
        val urlToLoad = WebUtils.buildJsCall(command,data)
        webView.loadUrl(urlToLoad)
        webView.post {
            webView.requestLayout()
            refresh()
        }
    }

    /**
     * The empty callback ignores the script's result.
     */
    private fun initScripts() {
        webView.evaluateJavascript("initScripts(true)") {
        }
    }

    fun stopMedia() {
        webView.evaluateJavascript("stopMedia()") {
            Timber.d("${hashCode()} - Stopped all media >> $it")
        }
    }

    /**
     * Gives the ad's own view new margin params. Resizable ads span the width with 16 dp side
     * margins; others wrap their content and are centred in onLayout. Both get a 20 dp top margin,
     * start GONE until showContent reveals them, and have the response resumed. A null response
     * gives null.
     */
    private fun getAdView(adResponse: AdResponse.Mixed?): View? {
        return adResponse?.let {
            it.adView.apply {
                layoutParams = if (it.isResizeable) {
                    val w = ViewGroup.LayoutParams.MATCH_PARENT
                    val h = ViewGroup.LayoutParams.WRAP_CONTENT
                    ViewGroup.MarginLayoutParams(w, h).apply {
                        leftMargin = this@ArticleViewGroup.dp(16)
                        rightMargin = this@ArticleViewGroup.dp(16)
                        topMargin = this@ArticleViewGroup.dp(20)
                    }
                } else {
                    val w = ViewGroup.LayoutParams.WRAP_CONTENT
                    val h = ViewGroup.LayoutParams.WRAP_CONTENT
                    ViewGroup.MarginLayoutParams(w, h).apply {
                        topMargin = this@ArticleViewGroup.dp(20)
                    }
                }
                visibility = View.GONE
                adResponse.onResume()
            }
        }
    }

    /**
     * The view is swapped only when it differs from the current one, so a repeated ad is not
     * removed and re-added. A null ad removes the current view and still counts the fold slot as
     * loaded.
     */
    fun setFoldAd(ad: AdResponse.Mixed?) {
        showFoldDisclaimer = ad?.requiresDisclaimer ?: false
        if (foldAdView != ad?.adView) {
            Timber.d("showing fold ad")
            foldAdView = getAdView(ad)
        }
        foldAdLoaded = true
    }

    /**
     * Same rules as setFoldAd, for the footer slot.
     */
    fun setFooterAd(ad: AdResponse.Mixed?) {
        showFooterDisclaimer = ad?.requiresDisclaimer ?: false
        if (footerAdView != ad?.adView) {
            Timber.d("showing footer ad")
            footerAdView = getAdView(ad)
        }

        footerAdLoaded = true
    }

    /**
     * A Taboola ad wins over native items; with neither, nothing shows and the slot still counts
     * as loaded. Both show flags are cleared first, so a call without content hides what an
     * earlier call showed.
     */
    fun setRelated(
            taboolaAd: AdResponse.Related?,
            related: List<ArticleAdapter.RelatedData>?,
            subcategory: Subcategory) {
        canShowTaboolaAd = false
        canShowRelated = false
        if (taboolaAd != null) {
            Timber.d("showing taboola for related")
            canShowTaboolaAd = true
            taboolaView.removeAllViews()
            taboolaAd.onResume()
            taboolaView.addView(taboolaAd.adView)
        } else if (related?.isNotEmpty() == true) {
            Timber.d("showing native for related")
            // Walks all three slots. Items past the third are ignored, and slots with no item are
            // flagged off.
            for (position in relatedViews.indices) {
                val relatedData = related.getOrNull(position)
                canShowRelatedlist[position] = relatedData != null
                if (canShowRelatedlist[position]) {
                    val relatedContainer = relatedViews[position]
                    // Not null here, because the flag just checked is true only for a non-null
                    // item.
                    val data = relatedData!!
                    canShowRelated = true
                    relatedContainer.findViewOrThrow<TextView>(R.id.title_text).bindOrHide(data.title) { view, text ->
                        view.text = text
                    }
                    relatedContainer.findViewOrThrow<TextView>(R.id.body_text).bindOrHide(data.summary) { view, text ->
                        view.text = text
                    }
                    // Each field is bound or hidden by bindOrHide. The image loads into the view,
                    // cropped to fit, with a placeholder shown meanwhile.
                    relatedContainer.findViewOrThrow<ImageView>(com.wsi.mapsdk.R.id.image).bindOrHide(data.imageUrl) { view, text ->
                        Picasso.get().load(text)
                                .fit()
                                .centerCrop()
                                .placeholder(ContextCompat.getDrawable(view.context, R.drawable.image_placeholder)!!)
                                .into(view)
                    }
                    // Does nothing unless the context is an ArticleStream. Otherwise it scrolls to
                    // the related article and records the click with its title.
                    relatedContainer.setOnClickListener {
                        (context as? ArticleStream)?.scrollToArticle(data.dataIndex)
                        (context as? ArticleStream)?.fireRelatedClickMetric(subcategory, data.title)
                    }
                }
            }
        }

        relatedLoaded = true
    }

    /**
     * Same rules as setFoldAd, for the bottom slot.
     */
    fun setBottomAd(ad: AdResponse.Mixed?) {
        showBottomDisclaimer = ad?.requiresDisclaimer ?: false
        if (bottomAdView != ad?.adView) {
            Timber.d("showing bottom ad")
            bottomAdView = getAdView(ad)
        }
        bottomAdLoaded = true
    }

    /**
     * With shouldShow false, content that has data turns INVISIBLE and keeps its place, while
     * content without data is GONE. Disclaimers need both their flag and a current ad view.
     */
    private fun showContent(shouldShow: Boolean) {
        foldAdView?.let {
            it.visibility = shouldBeVisible(true, shouldShow)
        }
        foldAdDisclaimer.visibility = shouldBeVisible(foldAdView != null && showFoldDisclaimer, shouldShow)

        // The article uses VISIBLE or GONE only, through showWebView, so a hidden article takes no
        // space.
        showWebView(canShowScrollProxy && shouldShow)

        footerAdView?.let {
            it.visibility = shouldBeVisible(true, shouldShow)
        }
        footerAdDisclaimer.visibility = shouldBeVisible(footerAdView != null && showFooterDisclaimer, shouldShow)

        taboolaView.visibility = shouldBeVisible(canShowTaboolaAd, shouldShow)

        relatedTextView.visibility = shouldBeVisible(canShowRelated, shouldShow)
        // A slot shows only when its own flag and the shared related flag are both true.
        relatedViews.forEachIndexed { index, relatedView ->
            relatedView.visibility = shouldBeVisible(canShowRelatedlist[index] && canShowRelated, shouldShow)
        }

        bottomAdView?.let {
            it.visibility = shouldBeVisible(true, shouldShow)
        }
        bottomAdDisclaimer.visibility = shouldBeVisible(showBottomDisclaimer && bottomAdView != null, shouldShow)

        nextLabel.visibility = shouldBeVisible(canShowNext, shouldShow)
    }

    // Content that may show but is held back stays invisible so it keeps its space
    private fun shouldBeVisible(canShow: Boolean, shouldShow: Boolean): Int =
        if (shouldShow && canShow) View.VISIBLE else if (canShow) View.INVISIBLE else View.GONE

    /**
     * The body runs only when the mode changes or forceUpdate is set. Topper visibility, corner
     * radius and topper translation are updated on every call.
     */
    fun setCardMode(shouldBeCard: Boolean, shouldAnimate: Boolean, transitionPercent: Float?, forceUpdate: Boolean) {
        if (forceUpdate || shouldBeCard != isCardMode) {
            isCardMode = shouldBeCard
            nativeLayout?.let {
                it.elevation = when (isCardMode) {
                    true -> dpFloat(2)
                    false -> 0f
                }
            }
            when {
                // The order of cases matters. A running animation is reversed, turning it toward
                // the other end. Without animation the progress jumps to 100 for card mode or 0
                // otherwise. Otherwise reverse moves toward 100 (card) and start toward 0.
                cardProgressAnimator.isRunning -> cardProgressAnimator.reverse()
                !shouldAnimate -> {
                    animatedProgress = if (isCardMode) 100f else 0f
                    refresh()
                }
                isCardMode -> cardProgressAnimator.reverse()
                else -> cardProgressAnimator.start()
            }

            // Leaving card mode hides the content; it keeps its space where data exists.
            if (!isCardMode) showContent(false)
        }
        // A non-null transition value counts as being in a transition, which lets the topper show
        // even in card mode.
        displayTopper(transitionPercent != null)
        (nativeLayout as? CardView)?.radius = currentCornerRadius(isCardMode)
        updateTopperTransition(transitionPercent)
    }

    /**
     * Moves every visible view except the topper up by a share of the native view's top. With a
     * native top of 120 px and an eased value of 0.5, each is moved by -60 px. A null value eases
     * from 0 and clears the offset.
     */
    private fun updateTopperTransition(transitionPercent: Float?) {
        val percentage = topperInterpolator.getInterpolation(transitionPercent ?: 0f)
        this.transitionPercent = transitionPercent
        val offset = -((nativeLayout?.top ?: 0) * percentage)
        allViews(this).forEach {
            if (it != subscriptionTopper && it.visibility == View.VISIBLE) {
                it.translationY = offset
            }
        }
    }

    /**
     * The topper is GONE when not allowed, or in card mode outside a transition. A layout is
     * requested only when its visibility actually changes.
     */
    private fun displayTopper(inTransition: Boolean) {
        val visibility = if (!canShowTopper || (!inTransition && isCardMode)) View.GONE else View.VISIBLE
        if (subscriptionTopper.visibility != visibility) {
            subscriptionTopper.visibility = visibility
            requestLayout()
        }
    }

    private fun showWebView(shouldShow: Boolean) {
        scrollProxy.visibility = if (shouldShow) View.VISIBLE else View.GONE
    }

    fun pause() {
        webView.onPause()
    }

    fun resume() {
        webView.onResume()
    }

    /**
     * Covers the content and shows the spinner. The content is set to hidden so the cover can be
     * lifted cleanly later.
     */
    fun startLoading() {
        loadingState = LoadState.Loading
        contentCoverView.visibility = View.VISIBLE
        loadingSpinner.visibility = View.VISIBLE
        displayTopper(false)
        showContent(false)
        refresh()
    }

    /**
     * Only for an already loaded view. The state is set back to Loading so stopLoading's guard
     * lets it run again and re-apply font size, content and topper.
     */
    fun setActive() {
        if(loadingState == LoadState.Loaded) {
            loadingState = LoadState.Loading
            stopLoading()
            refresh()
        }
    }

    /**
     * Lifts the cover, sends the current font size to the page again, and shows the content.
     */
    private fun stopLoading() {
        if(loadingState != LoadState.Loaded) {
            loadingState = LoadState.Loaded
            contentCoverView.visibility = View.INVISIBLE
            loadingSpinner.visibility = View.INVISIBLE
            setFontSize(webView.settings.defaultFontSize)
            showContent(true)
            displayTopper(false)
            refresh()
        }
    }

    /**
     * Clearing the loaded flags fires doneLoading for each one that was true. The
     * showContent(false) that follows overrides those calls, so everything ends hidden. Setting
     * the ad views to null removes them from the group.
     */
    fun unload() {
        loadingState = LoadState.Unloaded
        scrollProxy.reset()
        canShowTopper = false
        canShowScrollProxy = false

        foldAdLoaded = false
        foldAdView = null
        showFoldDisclaimer = false

        webViewLoaded = false

        footerAdLoaded = false
        footerAdView = null
        showFooterDisclaimer = false

        canShowTaboolaAd = false

        relatedLoaded = false
        canShowRelated = false
        canShowRelatedlist.indices.forEach {
            canShowRelatedlist[it] = false
        }

        bottomAdLoaded = false
        bottomAdView = null

        canShowNext = false

        showContent(false)

        displayTopper(false)
        contentCoverView.visibility = View.INVISIBLE
        loadingSpinner.visibility = View.INVISIBLE
        refresh()
    }

    /**
     * Applies the theme's primary color to the spinner and all text labels; the spinner's drawable
     * is tinted with SRC_IN.
     */
    fun setTint() {
        val color = ContextCompat.getColor(context, R.color.colorPrimary)
        loadingSpinner.indeterminateDrawable.colorFilter = PorterDuffColorFilter(color,PorterDuff.Mode.SRC_IN)
        topicNameView.setTextColor(color)
        relatedTextView.setTextColor(color)
        nextLabel.setTextColor(color)
        bottomAdDisclaimer.setTextColor(color)
        footerAdDisclaimer.setTextColor(color)
        foldAdDisclaimer.setTextColor(color)
    }

    /**
     * Only records the flag; it takes effect at the next displayTopper call.
     */
    fun showTopper(shouldShow: Boolean) {
        canShowTopper = shouldShow
    }

    /**
     * Inserted at child index 2, which fixes its drawing order among the inflated children.
     */
    fun setNativeLayout(view: View) {
        nativeLayout = view
        addView(view, 2)
    }

    /**
     * Only records the flag; the label changes at the next showContent call.
     */
    fun showNext(shouldShow: Boolean) {
        canShowNext = shouldShow
    }

    fun addOffsetListener(listener: OffsetListener) {
        offsetListeners.add(listener)
    }

    fun removeOffsetListener(listener: OffsetListener) {
        // Removes every entry equal to the listener, duplicates included.
        offsetListeners.removeAll { true == (it == listener) }
    }

    fun clearOffsetListeners() {
        offsetListeners.removeAll { true }
    }

    /**
     * An exact spec of the parent's measured height, or of this view's own height when the parent
     * is not a ViewGroup.
     */
    fun getParentMeasureSpec(): Int {
        return if (parent is ViewGroup) {
            (parent as ViewGroup).let {
                makeMeasureSpec(it.measuredHeight, EXACTLY)
            }
        } else {
            makeMeasureSpec(measuredHeight, EXACTLY)
        }
    }

    /**
     * Page signals are passed to the holder. They are dropped if setupWebView has not run.
     */
    override fun onAppEventSignal(signal: AppEventSignal?) {
        holder?.onAppEventSignal(signal)
    }

    override fun onNavigationSignal(signal: NavigationSignal) {
        holder?.onNavigationSignal(signal)
    }

    override fun onOpenSignal(signal: OpenSignal?) {
        holder?.onOpenSignal(signal)
    }

    /**
     * The page reports its content height, and the scroll proxy is resized to it.
     */
    override fun onHeightChangeSignal(height: Float) {
        resizeWebView(height)
    }

    /**
     * The loaded flag is set in a posted block on the UI thread after a relayout request, so
     * doneLoading runs there. Page scripts are started, and the holder is told right away.
     */
    override fun onReadySignal() {
        Timber.d("${this.hashCode()} - ready signal received in viewgroup.")
        post {
            webView.requestLayout()
            webViewLoaded = true
        }
        initScripts()
        holder?.onReadySignal()
    }
}
