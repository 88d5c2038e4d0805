package com.obdaro.android.mln.application

import android.view.LayoutInflater
import android.view.View
import android.view.ViewStub
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.data.ads.mediation.AdMediator
import com.obdaro.android.data.ads.mediation.AdResponse
import com.obdaro.android.data.ads.mediation.AdTargeting
import com.obdaro.android.mln.R
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.ui.ads.views.BannerAdView
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.components.FloatingBannerAdView
import com.obdaro.android.ui.test.view.fragment.AdvancedSettingsFragment
import java.util.concurrent.TimeUnit
import kotlin.properties.Delegates
import rx.Completable
import rx.Single
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber

/**
 * Drives a rotating banner ad: a request is scheduled only while the activity is resumed, ads are
 * enabled, a mediator exists and the banner is visible and not dodging.
 */
abstract class AdEnabledActivity : CrossSubscribableActivity(),
        FloatingBannerAdView.OnShowingChangedListener,
        BannerAdView.OnShowingChangedListener {

    /**
     * Toggle for switching between Light and Dark modes for Ads in order to
     * ensure they match the current theme.
     */
    protected var isDarkMode by Delegates.observable(false) { _, old, new ->
        if (old != new) {
            // Nothing is applied until the banner is inflated; inflateBannerAdView reads the
            // current value then.
            adView?.isDarkMode = new
        }
    }

    /**
     * Mediator for requesting the correct ad based off targeting information provided by
     * the subclass implementation.
     */
    private var mediator: AdMediator<AdResponse.Banner>? = null

    /**
     * Retains instance of the currently displayed Banner Ad for the purpose of
     * lifecycle callbacks.
     */
    private var bannerAd: AdResponse.Banner? = null

    /**
     * Subscription responsible for scheduling / handling ad responses.
     */
    private var adRequestSub: Subscription? = null
    /**
     * Starts true so no request runs before the first onResume.
     */
    private var isPaused = true
    private var isEnabled = true

    override fun onResume() {
        super.onResume()
        adView?.debug = MLNSession.getExistingInstance(this).inDebugMode()
        bannerAd?.onResume()
        isPaused = false
        // Delay 0 is used only when no banner is shown; with a banner, its rotation delay wins.
        scheduleAdRequest(0)
    }

    override fun onPause() {
        super.onPause()
        isPaused = true
        bannerAd?.onPause()
        // Cancelling here keeps a pending timer from firing while the activity is in the
        // background.
        cancelAdRequest()
    }

    override fun onDestroy() {
        super.onDestroy()
        bannerAd?.onDestroy()
        bannerAd = null
        adView = null
        // Clearing the mediator makes any request that is still running resolve to SkipRequest
        // instead of using a dead activity.
        mediator = null
    }

    /**
     * Disables / enables ad requests and toggles visibility for the currently displayed ad.
     *
     * Subclasses wishing to actually configure / show ads must call [configureAdRequest]
     *
     * This is handled automatically by [configureAdRequest] but subclasses can also call
     * it directly.
     */
    fun setAdsEnabled(enabled: Boolean) {
        isEnabled = enabled
        if (enabled) {
            // Unhides the banner so scheduleAdRequest is allowed to request an ad.
            adView?.isHidden = false
            scheduleAdRequest(0)
        } else {
            adView?.isHidden = true
            cancelAdRequest()
        }
    }

    /**
     * Rechecks whether the banner should dodge other content.
     */
    fun refreshDodging() {
        adView?.recheckDodge()
    }

    override fun onShowingChanged(adView: FloatingBannerAdView, isShowing: Boolean) {
        if (isShowing) {
            scheduleAdRequest(delay = 0)
        } else {
            cancelAdRequest()
        }
    }

    override fun onShowingChanged(adView: BannerAdView, isShowing: Boolean) {
        if (isShowing) {
            scheduleAdRequest(delay = 0)
        } else {
            cancelAdRequest()
        }
    }

    /**
     * Sets the ad configuration and bootstraps the ad request pipeline the first time it is called.
     *
     * Subclasses should call this once the app-specific configuration for this activity
     * is ready.
     *
     * The first time this is called it will inflate a BannerAdView from the ad stub
     * and immediately make any associated ad requests.  Additional changes to the configuration
     * will only affect the ad request mediator we are using to request this banner.
     */
    protected fun configureAdRequest(
            contextId: ContextId,
            targeting: AdTargeting
    ) {
        if (adView == null) {
            Timber.v("Received first ad configuration - $this")
            adView = inflateBannerAdView()
        } else {
            Timber.v("AdConfiguration has changed - $this")
        }
        // Read before the mediator is replaced, so only the first configuration starts the
        // pipeline.
        val firstRequest = mediator == null
        mediator = ModuleManager.adModule.manager.createBannerMediator(contextId, targeting)
        // This runs before the first request so disabled targeting blocks it in scheduleAdRequest.
        if (isEnabled != targeting.enableAds) {
            Timber.v("Changing banner ad enabled for targeting %s", targeting.toLoggable())
            setAdsEnabled(targeting.enableAds)
        }
        if (firstRequest) {
            scheduleAdRequest(delay = 0)
        }
    }

    private var adView: BannerAdView? = null

    private var adViewContainer: ConstraintLayout? = null

    /**
     * Inflates from Layout stub the banner ad view and attaches it to its container.
     */
    private fun inflateBannerAdView(): BannerAdView {
        // ViewStub.inflate works once; this is only reached while adView is null.
        adViewContainer = (findViewById<ViewStub>(R.id.adStub).inflate() as ConstraintLayout)
        return findViewById<BannerAdView>(R.id.adView).apply {
            debug = MLNSession.getExistingInstance(this@AdEnabledActivity).inDebugMode()
            listener = this@AdEnabledActivity
            isDarkMode = this@AdEnabledActivity.isDarkMode
            viewContainer = adViewContainer!!
            bannerTitle = this@AdEnabledActivity.findViewById<TextView>(R.id.banner_ad_layout_title)
        }
    }

    /**
     * Inflates the floating ad view and attaches it to findAdContainerView.
     */
    private fun inflateFloatingBannerAdView(): FloatingBannerAdView {
        val container = findAdContainerView()
        LayoutInflater.from(this).inflate(R.layout.floating_banner_ad_layout, container, true)
        // Fails fast with the resource name if the layout lacks a FloatingBannerAdView under that
        // id.
        return (container.findViewById<View>(R.id.adView) as? FloatingBannerAdView
                ?: error("Unable to find view with id " +
                        container.resources.getResourceEntryName(R.id.adView) +
                        " and type FloatingBannerAdView")).apply {
            debug = MLNSession.getExistingInstance(this@AdEnabledActivity).inDebugMode()
            listener = this@AdEnabledActivity
            isFloating = false
            isDarkMode = this@AdEnabledActivity.isDarkMode
        }
    }

    private fun cancelAdRequest() {
        Timber.v("Canceling ad requests")
        // Unsubscribing drops a timer or request in flight, so its result is never delivered.
        adRequestSub?.unsubscribe()
        adRequestSub = null
    }

    private fun scheduleAdRequest(delay: Int) {
        if (!isEnabled) {
            Timber.v("Attempting to schedule ad request while ads are disabled")
            return
        }
        // The delay argument is ignored once a banner exists; the developer override, if set,
        // replaces the banner's own delay.
        val adRotationDelay = if (bannerAd != null) {
            val defaultDelay = bannerAd!!.bannerRotationDelay
            AdvancedSettingsFragment.getOverrideDelay(this) ?: defaultDelay
        } else {
            delay
        }
        if (isPaused) {
            Timber.v("Skipped scheduled request while activity is paused")
        } else if (mediator == null) {
            Timber.v("Ignoring scheduleAdRequest without ad configuration")
        } else if (mediator?.waterfall?.isEmpty() ?: false) {
            Timber.v("Skipping ad schedule while mediator is empty")
        } else if (adView?.isDodging() ?: false) {
            Timber.v("Skipped scheduled request while banner is dodging")
        } else if (adView?.isHidden ?: false) {
            Timber.v("Skipped scheduled ad request while banner should be hidden")
        } else if (adRequestSub != null && !adRequestSub!!.isUnsubscribed) {
            Timber.v("Ignoring request ad while another ad request is in progress")
        } else if (adRotationDelay < 0) {
            Timber.v("Skipping banner request because delay is disabled (Developer settings)")
        } else {
            Timber.v("Scheduling ad request for %s seconds", adRotationDelay)
            // defer makes the mediator be read when the timer fires, not when it is scheduled;
            // results come back on the main thread.
            adRequestSub = Completable.timer(adRotationDelay.toLong(), TimeUnit.SECONDS)
                    .andThen(Single.defer { requestAd() })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ onAdFill(it) }, { onAdError(it) })
        }
    }

    private sealed class Result {
        class Fill(val response: AdResponse.Banner) : Result()
        object NoFill : Result()
        object SkipRequest : Result()
    }

    /**
     * Takes at most one banner; an empty stream means no fill, and a null mediator means the
     * request is skipped.
     */
    private fun requestAd(): Single<Result> {
        if (mediator == null) {
            Timber.e("Ignoring request ad after activity was destroyed, leaked activity? -- %s", this)
        }
        return mediator?.request(this)
                ?.take(1)
                ?.map<Result> { Result.Fill(it) }
                ?.defaultIfEmpty(Result.NoFill)
                ?.toSingle()
                ?: Single.just(Result.SkipRequest)
    }

    private fun onAdFill(result: Result) {
        // Cleared first so the scheduleAdRequest calls below are not rejected as "in progress".
        adRequestSub?.unsubscribe()
        adRequestSub = null
        when (result) {
            is Result.NoFill -> {
                Timber.v("Ad request resulted in NO_FILL, requesting a new ad")
                // After a no-fill, the 25-second retry applies only when no banner is shown;
                // otherwise the current banner's delay is used.
                scheduleAdRequest(25) // Wait 25 seconds before requesting a new ad after a no-fill
            }
            is Result.SkipRequest -> {
                Timber.d("Ad request was skipped because we are not showing or not configured, pausing ad requests")
            }
            is Result.Fill -> {
                val adView = adView
                        ?: throw IllegalStateException("Received fill on null AdView indicates we leaked the subscription")
                // The previous banner is destroyed before being replaced so its resources are
                // released.
                bannerAd?.onDestroy()
                bannerAd = result.response
                Timber.d("Showing Filled ad response for %s seconds : %s",
                        result.response.bannerRotationDelay,
                        result.response.debugId)
                adView.setAd(result.response.adView, result.response.debugId)
                if (isPaused) {
                    Timber.w("Ad response returned after onPause ... AndroidScheduler probably persisted the message")
                    // A fill delivered after onPause still gets its pause callback so it matches
                    // the activity state.
                    bannerAd?.onPause()
                }
                // Delay 0 here still becomes the new banner's rotation delay, since bannerAd is
                // now set.
                scheduleAdRequest(0)
            }
        }
    }

    /**
     * Errors do not reschedule; requests resume on the next configuration, resume, enable or
     * showing change.
     */
    private fun onAdError(throwable: Throwable) {
        adRequestSub?.unsubscribe()
        adRequestSub = null
        Timber.e(throwable, "Error while attempting to request ads, pausing ad requests until next config or resume")
    }

    /**
     * AdEnabledActivity will inflate floating ads into this container.
     */
    abstract fun findAdContainerView(): CoordinatorLayout
}
