/*
 * Runs a paged onboarding flow and returns a result to its caller when it ends. onCreate decides
 * from preferences and modules which pages are needed, passes those flags to OnboardingAdapter,
 * and wires the pager so that the header, title, summary and bottom bar follow the page shown.
 * Pages move the flow through skipPush, continueOnboarding and backOnBoarding, and save their
 * choices through setPushUpdate and setLocationUpdate. Pages registered with addListener are
 * called in onCommitChanges before finish, which records the onboarded time and sets RESULT_OK.
 * The activity also answers the weather page's location permission calls, holding the last
 * receiver until the status callback arrives.
 */
package com.obdaro.android.ui.onboarding.views

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.obdaro.android.domain.onboarding.PermissionInteractor
import com.obdaro.android.domain.onboarding.PermissionState
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.mln.application.permission.LocationPermissionActivity
import com.obdaro.android.mln.application.permission.PermissionManager
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.onboarding.views.adapters.OnboardingAdapter
import com.obdaro.android.ui.onboarding.views.fragments.OnboardingChannelPushFragment
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.newssynergy.farm.R

private const val kLocationRequestCode = 1

class OnboardingActivity : LocationPermissionActivity(), PermissionManager.OnPermissionStatusListener, PermissionInteractor,
    CompositeTrackable by CompositeTrackable() {

    /**
     * The page shown: starts at the first and is updated by page selection or by skipPush and
     * continueOnboarding.
     */
    private var currentFragmentPosition: Int = 0
    /**
     * Pages registered through addListener, called in registration order at commit. Nothing is
     * removed and duplicates are not checked, so a page that registers twice is called twice.
     */
    private val listeners = mutableListOf<CommitListener>()
    /**
     * Looked up on every read, so it only works after setContentView has run.
     */
    private val viewPager get() = findViewById<ViewPager>(R.id.viewPager)
    private val title_img get() = findViewById<ImageView>(R.id.title_img)
    /**
     * Builds a new OnboardingIsModalData from the launching intent on every read.
     */
    private val resultFragment get() = OnboardingIsModalData.newInstance(intent)
    /**
     * Set by requestPermission and read by onPermissionStatus; a later request replaces the
     * earlier receiver.
     */
    private var permissionReceiver: PermissionInteractor.Receiver? = null

    /**
     * Keeps currentFragmentPosition equal to the page shown after swipes and back steps, so that
     * skipPush and continueOnboarding move on from the right page.
     */
    private val onPageChangeListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
            updateAssociatedViewState(position)
            currentFragmentPosition = position
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val context = this
        logLifecycleWillCreateActivityForResult<OnboardingActivity>(savedInstanceState)
        super.onCreate(savedInstanceState)
        // When the superclass reports isExpiring, no layout or pager is built.
        if (isExpiring) return
        val isModalData = OnboardingIsModalData.newInstance(intent)
        val tint = getColor(R.color.onBoardingBackground)

        // Check preferences for current onboarding stage
        val needChannelsAndWeather = true
        val needPush = AppPreferences.showOnboardingPush(context)
        // Weather is only offered in the modal flow with weather content present, and then only if
        // alerts are enabled or the weather channel list is empty. For example, with alerts off
        // and one weather channel already listed, the weather page is left out.
        val needWeather =
            isModalData.isOnboardingModal && ModuleManager.weatherModule
                .isWeatherContentPresent && (ModuleManager.weatherModule
                .isWeatherAlertsEnabled || ModuleManager.pushModule.getWeatherChannelList()

                .isEmpty())
        // The CCPA page depends on the onboarded state, which finish records. Because of that,
        // this check has to run before any commit.
        val needCcpa =
            ModuleManager.complianceModule.shouldShowCcpa(context,
                AppPreferences.getLastOnboardedTime(context) , isModalData)

        // Set up layout and content
        setContentView(R.layout.activity_onboarding)
        // Depends on bottom_view, so it has to follow setContentView.
        setBottomMargin()
        findViewById<View>(R.id.title_img).setOnClickListener { onCommitChanges() }
        val titleView = findViewById<TextView>(coil.base.R.id.title).apply {
            text = ModuleManager.onboardingModule.getOnboardingTitleText(tint, this@OnboardingActivity)
        }
        val summaryView = findViewById<TextView>(R.id.summary).apply {
            text =
                ModuleManager.onboardingModule.getOnboardingSummaryText(tint, resources)
        }
        // The flags become an ordered page list. For example, push needed with channels, no
        // weather and CCPA needed gives push, topic selection and CCPA pages.
        viewPager.adapter = OnboardingAdapter(
            tint,
            supportFragmentManager,
            needChannelsAndWeather,
            needPush,
            needWeather,
            needCcpa,
            MLNSession.getExistingInstance(context).privacyManager.useExternProvider
        )
        // The header is set for the page shown; a recreated pager restores its page afterwards and
        // reports it as selected.
        updateAssociatedViewState(viewPager.currentItem)

        // Multi-offset pager backgrounds
        val pagerTab = findViewById<PagerTab>(R.id.pager_tabs)
        pagerTab.apply {
            viewPager = this@OnboardingActivity.viewPager
            setTabBackgroundResource(R.drawable.selector_onboarding_tabs)
        }
        // The offset listener reads the adapter's count once when it is created, so it has to be
        // added after the adapter is set.
        viewPager.addOnPageChangeListener(setUpMultipleOffsetListeners(titleView, summaryView))
        viewPager.addOnPageChangeListener(onPageChangeListener)

        // Accept onboarding automatically if lead article selected
        logLifecycleDidCreateActivityForResult<OnboardingActivity>(savedInstanceState)
        // When the intent carries an item, the choices are committed and the activity finishes at
        // once, before any page is used.
        if (resultFragment?.item != null) {
            onCommitChanges()
        }
    }

    /**
     * Page 0 shows the text header and hides the image; page 1 loads icon_places through Glide;
     * any later page shows icon_list. INVISIBLE keeps each view's layout space, so the header does
     * not shift.
     */
    private fun updateAssociatedViewState(position: Int) {
        when (position) {
            0 -> {
                title_img.setVisibility(View.INVISIBLE);
                findViewById<View>(R.id.title).setVisibility(View.VISIBLE);
                findViewById<View>(R.id.summary).setVisibility(View.VISIBLE);
            }
            1 -> {
                title_img.setVisibility(View.VISIBLE);
                Glide.with(applicationContext).load(R.drawable.icon_places).into(title_img);
                findViewById<View>(R.id.title).setVisibility(View.INVISIBLE);
                findViewById<View>(R.id.summary).setVisibility(View.INVISIBLE);
            }
            else -> {
                title_img.setVisibility(View.VISIBLE);
                title_img.setImageResource(R.drawable.icon_list);
                findViewById<View>(R.id.title).setVisibility(View.INVISIBLE);
                findViewById<View>(R.id.summary).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The alpha follows the drag. At position 0 with an offset of 0.25, the title, summary and
     * bottom view get an alpha of 0.75. On the last page they stay at 0. The `!!` throws if no
     * adapter is set.
     */
    private fun setUpMultipleOffsetListeners(titleView: TextView, summaryView: TextView): ViewPager.SimpleOnPageChangeListener {
        val numPages = viewPager.adapter!!.count
        val lastPage = numPages - 1
        return object : ViewPager.SimpleOnPageChangeListener() {

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                val offsetAlpha = when (position) {
                    lastPage -> 0.0f
                    else -> 1.0f - positionOffset
                }
                titleView.alpha = offsetAlpha
                summaryView.alpha = offsetAlpha
                findViewById<View>(R.id.bottom_view).setAlpha(offsetAlpha)
            }


            // Show the header only on the first page
            override fun onPageSelected(position: Int) {
                val showHeader : Boolean =
                when(position) {
                    0 -> true
                    1 -> false
                    else -> false
                }
                // GONE frees the wrapper's space on every page after the first.
                findViewById<View>(R.id.title_wrapper).setVisibility(if(showHeader) View.VISIBLE else View.GONE);

            }
        }
    }

    /**
     * On a later page, back steps one page and the page listener updates currentFragmentPosition.
     * On the first page, the default back handling runs and then the commit-and-finish logging.
     */
    override fun onBackPressed() {
        val currentItemIndex: Int = viewPager.getCurrentItem()
        if (currentItemIndex > 0) {
            viewPager.currentItem = currentItemIndex - 1
        } else {
            super.onBackPressed()
            logLifecycleCommitAndFinish()
        }
    }

    internal fun addListener(listener: CommitListener) {
        listeners.add(listener)
    }

    internal fun skipPush() {

        // save the opted-out state, updating prefs
        val fragment = (viewPager.adapter as OnboardingAdapter?)!!.getItem(currentFragmentPosition)
        if (fragment is OnboardingChannelPushFragment) {
            // Push is turned off only when skipping from the push page. The adapter's topicIndex
            // tells whether a topic page was built, and that stands in for hasChannels.
            setPushUpdate(false, (viewPager.adapter as OnboardingAdapter).topicIndex != -1)
        }
        // The position moves forward after the lookup, so the fragment checked is the page that
        // called skipPush.
        currentFragmentPosition++
        // When the adapter is null, the count becomes -1, so the check fails and onboarding
        // commits. The same happens past the last page, where the index would be count.
        if (currentFragmentPosition < (viewPager.getAdapter()?.getCount() ?: -1)) {
            // The selection also fires onPageSelected, which writes the same position back.
            viewPager.setCurrentItem(currentFragmentPosition)
        } else {
            onCommitChanges()
        }
    }

    internal fun continueOnboarding() {

        // Moves on only while a later page exists. With 3 pages, position 1 gives 1 < 2 and goes
        // to page 2; position 2 commits. With no adapter, the limit is -2, so it commits.
        if (currentFragmentPosition < (viewPager.getAdapter()?.getCount() ?: -1) -1) {
            viewPager.setCurrentItem(++currentFragmentPosition)
        } else {
            onCommitChanges()
        }
    }

    /**
     * The push manager takes enablePush as given, but notifications and channel auto-adding are
     * turned on only when there are channels too. For example, (true, false) enables push and
     * leaves notifications off. The badge counter is reset on every call.
     */
    internal fun setPushUpdate(
        enablePush: Boolean,
        hasChannels: Boolean
    ) {
        var updatedEnabledPush = enablePush
        ModuleManager.pushModule.resetBadgeCounter(this)
        ModuleManager.pushModule.pushManager.setPushEnabled(updatedEnabledPush)
        updatedEnabledPush = updatedEnabledPush && hasChannels
        ModuleManager.pushModule.setNotificationsEnabled(this, updatedEnabledPush)
        ModuleManager.pushModule.setAutoAddChannelsEnabled(this, updatedEnabledPush)
    }

    /**
     * Back from a page's own button, as the back key.
     */
    internal fun backOnBoarding() = onBackPressed()

    /**
     * The weather page's result: the device's location and its nearest channel are kept, and the
     * chosen channel becomes a weather location (its alerts on when asked for and push allows)
     * and the active one.
     */
    internal fun setLocationUpdate(location: Location?, channel: WeatherContentChannel?, enableAlerts: Boolean, resolvedChannel: WeatherContentChannel?) {
        location?.let { AppStateManager.setDetectedLocation(it) }
        val weatherState = ModuleManager.weatherModule.state
        resolvedChannel?.let { weatherState.setResolvedLocationChannel(it) }
        // Without a channel, only the detected location and the resolved channel are stored.
        channel ?: return
        val pushManager = ModuleManager.pushModule.pushManager
        // A channel that is already tracked is not added again, so its existing alert setting
        // stays as it was.
        if (!pushManager.weatherManager.isTrackingChannel(channel.id)) {
            pushManager.weatherManager.addChannel(channel, enableAlerts && pushManager.isPushEnabled
                    && ModuleManager.weatherModule.isWeatherAlertsEnabled && channel.isPushEnabled)
        }
        // The channel becomes active whether or not it was just added.
        weatherState.setChannelToActive(channel)
    }

    private fun onCommitChanges() {

        // The pages that registered through addListener save their choices.
        listeners.forEach { it.onCommitChanges(this) }
        // finish comes after the listeners, so every page has saved its choices before the result
        // is set.
        finish()
    }

    override fun finish() {
        val context: Context = this
        ToolTipHelper.markDrawerDrawerAsShown(context)
        // This timestamp is what the CCPA check in onCreate and isDue reads, which is why that
        // check has to run before a commit.
        AppPreferences.setLastOnboardedTime(context, System.currentTimeMillis())
        // The result carries the item from the launching intent, so the caller gets back what it
        // passed in.
        setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_MODAL_RETURN, resultFragment.item))
        super.finish()
        // The slide transition is applied right after super.finish so that it covers this
        // activity's exit.
        setTransition(overridePendingTransition(R.anim.activity_slide_in_bottom, R.anim.activity_do_nothing), TransitionType.SLIDE_IN_TO_BOTTOM)
        logLifecycleDidStopActivityForResult<OnboardingActivity>()
    }

    /**
     * Keeps the page tabs clear of the navigation bar.
     */
    private fun setBottomMargin() {
        // Each inset pass sets the bottom margin to the navigation bar height. The insets are
        // returned unconsumed, so other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.bottom_view)) { view, insets ->
            view.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                bottomMargin = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            }
            insets
        }
    }

    /**
     * The weather page's location permission, asked through the activity.
     */
    override fun requestPermission(listener: PermissionInteractor.Receiver) {
        permissionReceiver = listener
        // The activity itself is passed as the status listener, so the result comes back through
        // onPermissionStatus.
        requestPermission(PermissionManager.Permission.LOCATION, this)
    }

    override fun permissionState(): PermissionState {
        val status = getPermissionStatus(PermissionManager.Permission.LOCATION)
        // The order of checks matters: granted wins first; otherwise a request in progress reports
        // REQUESTED, even if the status is still UNASKED; a permission never asked is NONE;
        // anything else is DENIED.
        return when {
            status == PermissionManager.Permission.Status.GRANTED -> PermissionState.GRANTED
            isRequesting(this) -> PermissionState.REQUESTED
            status == PermissionManager.Permission.Status.UNASKED -> PermissionState.NONE
            else -> PermissionState.DENIED
        }
    }

    override fun onPermissionStatus(permission: PermissionManager.Permission, status: PermissionManager.Permission.Status) {
        // Every status is reduced to granted or not and sent to the last receiver. The receiver is
        // kept afterwards, so later statuses reach it as well.
        permissionReceiver?.onPermissionResult(status == PermissionManager.Permission.Status.GRANTED)
    }

    /**
     * Called from onCommitChanges just before finish, giving each page a chance to store its
     * choices.
     */
    interface CommitListener {
        fun onCommitChanges(onboarding: OnboardingActivity)
    }

    /**
     * isDue uses the same preference and module checks as onCreate for push and CCPA. For CCPA it
     * passes a fixed OnboardingIsModalData(true, null) instead of one read from an intent. For
     * weather, it checks whether the user has been prompted for weather.
     */
    companion object {
        /**
         * A page of the warm welcome is due: push not yet onboarded, weather not yet prompted in
         * an app that shows weather, or the CCPA warm welcome not yet shown.
         */
        fun isDue(context: Context): Boolean =
            AppPreferences.showOnboardingPush(context)
                    || (ModuleManager.weatherModule.isWeatherContentPresent
                    && !Persistence.isUserPromptedForWeather(AppStateManager.getSharedPreferences(context)))
                    || ModuleManager.complianceModule.shouldShowCcpa(context, AppPreferences.getLastOnboardedTime(context),
                OnboardingIsModalData(true, null))
    }
}
