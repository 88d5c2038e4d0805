/*
 * Hosts a scrolling stream of articles for one subcategory, which it resolves from the URI extra
 * of the launching intent. onCreate builds the toolbar, the meter snackbar, the fullscreen manager
 * and the stream fragment, and most later callbacks are forwarded to that fragment. The activity
 * also records article metrics in two places, sets ad targeting for the current article, and
 * switches to immersive fullscreen while the theater fragment is showing. subcategory and
 * streamFragment are only assigned when onCreate completes, and most methods that read them assume
 * it has. fullscreenManager is restarted in onStart, stopped in onStop, and reset and cleared in
 * onDestroy.
 */
package com.obdaro.android.ui.article.views.activities

import com.obdaro.android.mln.application.AudioEnabledActivity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.view.ViewStub
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.data.ads.mediation.AdTargeting
import com.obdaro.android.domain.analytics.CustomEventDataMapper
import com.obdaro.android.domain.analytics.TrackEventUseCase
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.article.views.dialogs.FontSizeSelectionDialogFragment
import com.obdaro.android.ui.article.views.fragments.ArticleStreamFragment
import com.obdaro.android.ui.category.view.fragment.WebViewFragment
import com.obdaro.android.ui.components.FloatingSnackbar
import com.obdaro.android.ui.paywall.view.fragment.PaywallFragment
import com.obdaro.android.ui.paywall.view.snackbar.MeterStatusSnackBar
import com.obdaro.android.ui.readerapp.navigator.ReaderAppNavigator
import com.obdaro.android.ui.utils.CustomColorManager
import com.obdaro.android.ui.utils.fragments.TheaterFragment
import com.obdaro.android.ui.utils.fullscreen.FullscreenManager
import com.obdaro.android.ui.utils.fullscreen.FullscreenManagerService
import com.obdaro.android.ui.utils.web.DefaultChromeClient
import com.obdaro.android.ui.video.interfaces.PlayerActivity
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.uri.MlnUri
import com.obdaro.mlndata.content.uri.MlnUris
import com.obdaro.paywall.PaywallResponse
import com.obdaro.paywall.meter.MeterStatus
import com.google.android.material.appbar.AppBarLayout
import com.newssynergy.farm.R
import dagger.hilt.android.AndroidEntryPoint
import timber.log.Timber

/**
 * Hilt generates Hilt_ArticleStreamActivity as a subclass of AudioEnabledActivity, and this class
 * extends that generated class.
 */
@AndroidEntryPoint(AudioEnabledActivity::class)
class ArticleStreamActivity : Hilt_ArticleStreamActivity(), ArticleStream,
    PlayerActivity, PaywallFragment.PaywallStatusListener,
    FontSizeSelectionDialogFragment.FontSizeChangeListener, TheaterFragment.Listener, WebViewFragment.Host {

    /**
     * Assigned once onCreate resolves a subcategory from the URI; ad targeting and the onDestroy
     * reset read it.
     */
    private lateinit var subcategory: Subcategory
    private lateinit var meterStatusView: FloatingSnackbar
    /**
     * Only scrollToArticle checks isInitialized, so every other delegating method relies on
     * onCreate having assigned this.
     */
    private lateinit var streamFragment: ArticleStreamFragment
    /**
     * Looked up from the layout by id; stays null if that id is missing or holds another fragment
     * type.
     */
    private var theaterFragment: TheaterFragment? = null
    private var fullscreenManager: FullscreenManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When finishing or expiring, all setup is skipped and the lateinit fields stay
        // unassigned.
        if (!isFinishing && !isExpiring) {
            setContentView(R.layout.activity_article_stream)

            // The safe cast gives null for a missing extra or an extra of another type.
            val uri: MlnUri? = intent.getSerializableExtra(kExtraUri) as? MlnUri
            val subcat: Subcategory? = uri?.let {
                // Takes the first subcategory that MlnUris matches in the app content; an empty or
                // null result leaves subcat null.
                MlnUris.getSubcategory(AppStateManager.appData.content, it)?.firstOrNull()
            }
            // With no subcategory the activity finishes, and the return means no views or
            // fragments are created.
            if (subcat == null) {
                finish()
                return
            }
            subcategory = subcat


            theaterFragment =
                supportFragmentManager.findFragmentById(R.id.theater_fragment) as? TheaterFragment
            // The manager is keyed by the subcategory id; onDestroy resets it with the same id.
            fullscreenManager = FullscreenManager(this).apply {
                reset(subcategory.getId(), false, false)
            }

            // Set up the toolbar.
            val toolbarStub = findViewById<View>(R.id.toolbar_stub) as ViewStub
            // The toolbar exists only after the stub inflates, so this must come before
            // findViewById(R.id.toolbar).
            toolbarStub.inflate()
            val toolbar = findViewById<Toolbar>(R.id.toolbar)
            setSupportActionBar(toolbar)
            val supportActionBar = supportActionBar
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(true)
                supportActionBar.setDisplayShowTitleEnabled(false)
            }
            // Clearing SCROLL_FLAG_SCROLL keeps the toolbar pinned, and the other flags are kept.
            // For example, SCROLL|ENTER_ALWAYS (1|4 = 5) becomes 4.
            val appbarParams =
                toolbar.layoutParams as? AppBarLayout.LayoutParams
            if (appbarParams != null) {
                appbarParams.scrollFlags =
                    appbarParams.scrollFlags and AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL.inv()
            }

            // Support custom toolbar colors.
            CustomColorManager.tintSimpleToolbar(this, toolbar)

            // Snackbar initialized.
            val meterStatus = findViewById<View>(R.id.meter_status)
            // Wraps the meter_status view; the lambda opens the reader app through
            // ReaderAppNavigator.
            meterStatusView = FloatingSnackbar(meterStatus, 8000L, {
                ReaderAppNavigator.navigateToReaderApp(this)
            })
            // Defaults to false when the launching intent has no autoplay extra.
            val autoPlay: Boolean = intent.getBooleanExtra(kExtraAutoPlay, false)

            // Set up the stream fragment.
            streamFragment = ArticleStreamFragment.newInstance(uri, autoPlay)
            // replace swaps out any fragment already in the container, including one restored by
            // the FragmentManager, so streamFragment always points at the instance just created.
            // The tag is the same string as kStreamTag.
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.container, streamFragment, "stream")
                .commit()
        }
    }

    override fun findAdContainerView(): CoordinatorLayout {
        return findViewById(R.id.coordinator_layout)
    }

    override fun onStart() {
        super.onStart()
        // Restarts only when not expiring, while onStop always stops the manager.
        if (!isExpiring) {
            fullscreenManager?.restart()
        }
    }

    /**
     * Exposes fullscreenManager under the FullscreenManagerService name, so code holding this
     * context can look it up. It falls back to the normal lookup while the manager is null, that
     * is before onCreate creates it or after onDestroy clears it.
     */
    override fun getSystemService(name: String): Any? {
        if (FullscreenManagerService.Util.SERVICE_NAME == name) {
            fullscreenManager?.let { return it }
        }
        return super.getSystemService(name)
    }

    override fun checkPaywall(title: String): Boolean? {
        return streamFragment.checkPaywall(title)
    }

    override fun showMeterStatus(result: PaywallResponse.Result, meterStatus: MeterStatus) {
        // A meter denial hides the snackbar; any other result shows the current meter status in
        // it.
        if (result == PaywallResponse.Result.DENIED_BY_METER) {
            meterStatusView.hide()
        } else {
            MeterStatusSnackBar.show(this, meterStatusView, meterStatus)
        }
    }

    /**
     * The same article view is recorded twice, once as an MLNSession event and once through
     * TrackEventUseCase.
     */
    override fun fireArticleMetric(category: Category, subcategory: Subcategory, article: Article) {
        MLNSession.getExistingInstance(this).apply {
            recordEvent(eventFactory.createArticleViewEvent(category, subcategory, article))
        }
        TrackEventUseCase().invoke(
            CustomEventDataMapper.mapArticleViewEvent(
                category.name,
                subcategory.name,
                article.link,
                article.title
            )
        )
    }

    /**
     * A null title goes to the event factory as it is, but is sent to TrackEventUseCase as an
     * empty string.
     */
    override fun fireRelatedClickMetric(subcategory: Subcategory, articleTitle: String?) {
        MLNSession.getExistingInstance(this).apply {
            recordEvent(eventFactory.createRelatedArticleClickEvent(subcategory, articleTitle))
        }
        TrackEventUseCase().invoke(
            CustomEventDataMapper.mapRelatedArticleClickEvent(
                subcategory.name,
                articleTitle ?: ""
            )
        )
    }

    /**
     * Starts from targeting built for the subcategory and the detected location, then overrides
     * the content URL and id with this article's link and guid before configuring the ARTICLE ad
     * request.
     */
    override fun setCurrentArticle(article: Article) {
        val targeting =
            AdTargeting.fromSubcategory(subcategory, AppStateManager.getDetectedLocation()).copy(
                contentUrl = article.link,
                contentId = article.guid
            )
        configureAdRequest(ContextId.ARTICLE, targeting)
    }

    /**
     * The only guarded delegate, so a scroll request that arrives before the fragment exists is
     * dropped.
     */
    override fun scrollToArticle(index: Int) {
        if (::streamFragment.isInitialized){
            streamFragment.scrollToArticle(index)
        }
    }

    override fun getAudioFrameId(): Int? {
        return R.id.audio_dash_frame
    }

    override fun onFontSizeChanged(sizeIndex: Int) {
        streamFragment.onFontSizeChanged(sizeIndex)
    }

    override fun next() {
    }

    override fun previous() {
    }

    override fun getAutoPlay(): Boolean {
        return streamFragment.autoPlay
    }

    override fun returnToStream(fragTag: String) {
        streamFragment.returnToStream(fragTag)
    }

    fun launchFullscreen(forLandScape: Boolean) {
        streamFragment.launchFullscreen(forLandScape)
    }

    override fun onStop() {
        super.onStop()
        fullscreenManager?.stop()
    }

    /**
     * Resets with the subcategory id and then nulls the manager, so getSystemService falls back to
     * the default lookup. When subcategory was never set, fullscreenManager was never created
     * either.
     */
    override fun onDestroy() {
        super.onDestroy()
        fullscreenManager?.let {
            if (::subcategory.isInitialized){
                it.reset(subcategory.getId(), true)
                fullscreenManager = null
            }
        }
    }

    /**
     * A running theater show is hidden first. Without a theater fragment or a running show, the
     * stream fragment may consume the press, and only if it returns false does the default back
     * handling run.
     */
    override fun onBackPressed() {
        theaterFragment?.takeIf { it.showIsRunning }?.onHideCustomView() ?: run {
            if (!streamFragment.onBackPressed()) {
                super.onBackPressed()
            }
        }
    }

    override fun onPaywallDismissed(fragment: PaywallFragment) {
        streamFragment.onPaywallDismissed(fragment)
    }

    /**
     * Holds the decor view's UI visibility flags captured when a show starts; they are restored
     * when it ends. The value is 0 until the first show.
     */
    private var savedUiProperties = 0

    override fun onShowStateChanged(running: Boolean) {
        theaterFragment?.view?.let { fragView ->
            if (running) {
                // Shows the theater view and lets the sensor pick the orientation while the show
                // runs.
                fragView.visibility = View.VISIBLE
                // Set orientation for immersive video view
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR

                // Enable fullscreen layout.
                val decorView = window.decorView
                savedUiProperties = decorView.windowSystemUiVisibility
                // Hides the status and navigation bars and lays content out behind them; with
                // sticky immersive mode, a swipe shows the bars only briefly.
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            } else {
                // Disable fullscreen layout.
                fragView.visibility = View.GONE
                // Reset the orientation back to portrait.
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                // Puts back the flags captured when the show started.
                window.decorView.systemUiVisibility = savedUiProperties
            }
        } ?: let {
            // Without a theater view, neither visibility nor orientation changes, and only this
            // warning is logged.
            Timber.w("TheaterFragment needs to have a view or it won't be able to show content")
        }
    }

    /**
     * Null when the layout has no theater fragment.
     */
    override fun getChromeClient(): DefaultChromeClient? {
        return theaterFragment?.chromeClient
    }

    companion object {
        @JvmStatic
        fun newIntent(context: Context, uri: MlnUri, shouldAutoPlay: Boolean): Intent {
            // Writes the extras under the same keys onCreate reads; the URI is read back with
            // getSerializableExtra.
            return Intent(context, ArticleStreamActivity::class.java).also {
                it.putExtra(kExtraUri, uri)
                it.putExtra(kExtraAutoPlay, shouldAutoPlay)
            }
        }
    }
}
