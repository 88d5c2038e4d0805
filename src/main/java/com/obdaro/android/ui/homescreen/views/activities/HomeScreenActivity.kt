/*
 * Hosts the home screen: onCreate inflates the layout, initialises the view model, composes the
 * toolbar, tints the system bars, swaps a style fragment into the container, launches the review
 * modal and requests a front page ad. The style comes from the FRONT_PAGE_STYLE app setting and
 * can be replaced at runtime through the debug menu's setStyle callback. appTint is read once in
 * onCreate, and later methods dereference it with !!, so they rely on onCreate having run past its
 * early return. Debug callbacks persist overrides for tint, hidden content or app id, then restart
 * through AppLoadingActivity or this activity's own intent and finish this instance.
 */
package com.obdaro.android.ui.homescreen.views.activities

import com.obdaro.android.mln.application.AudioEnabledActivity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.viewModels
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.data.ads.mediation.AdTargeting
import com.obdaro.android.data.analytics.mapper.FirebaseEventMapper
import com.obdaro.android.domain.AppListLoginInteractor
import com.obdaro.android.domain.analytics.TrackEventUseCase
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.tools.ColorPicker
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.components.utils.AppThemeTinter
import com.obdaro.android.ui.homescreen.viewmodel.HomeScreenViewModel
import com.obdaro.android.ui.homescreen.views.appreview.InAppReviewModal
import com.obdaro.android.ui.homescreen.views.composables.HomeScreenToolbar
import com.obdaro.android.ui.homescreen.views.fragments.FeaturedStoriesFragment
import com.obdaro.android.ui.homescreen.views.fragments.HighlighterFragment
import com.obdaro.android.ui.homescreen.views.fragments.PowerStripFragment
import com.obdaro.android.ui.homescreen.views.fragments.TilesFragment
import com.obdaro.android.ui.homescreen.views.utils.StyleTypes
import com.obdaro.android.ui.homescreen.views.utils.model.HomeScreenToolbarDebugMenuParams
import com.obdaro.android.ui.homescreen.views.utils.model.HomeScreenToolbarParams
import com.obdaro.android.ui.homescreen.views.utils.model.HomeScreenToolbarStyleParams
import com.obdaro.android.ui.navigation.MlnUriIntents
import com.obdaro.android.ui.settings.views.activity.SettingsActivity
import com.obdaro.android.ui.splash.view.AppLoadingActivity
import com.obdaro.android.ui.test.view.activity.TesterLoginActivity
import com.obdaro.android.ui.test.view.fragment.AppSelectionFragment
import com.obdaro.android.ui.update.ForceUpdate
import com.obdaro.android.ui.utils.CustomColorManager
import com.obdaro.android.ui.utils.ElapsedTime
import com.obdaro.android.ui.utils.composables.IxroTorTheme
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.uri.MlnJumpUri
import com.google.common.base.Preconditions
import com.newssynergy.farm.BuildConfig
import com.newssynergy.farm.R
import dagger.hilt.android.AndroidEntryPoint
import timber.log.Timber
import java.util.Locale

/**
 * This activity handles creating the home screen.  It can create different styles,
 * chosen from the app settings.
 */
@AndroidEntryPoint(AudioEnabledActivity::class)
class HomeScreenActivity : Hilt_HomeScreenActivity(), AppSelectionFragment.Host, ColorPicker.OnColorSelected {
    companion object {
        /**
         * Bundle key whose presence on re-creation tells onCreate not to replace the style
         * fragment; it is only ever written as true in onSaveInstanceState.
         */
        private const val SS_HOME_SCREEN_LOADED =
                "HomeScreenActivity.SS_HOME_SCREEN_LOADED"
        val TAG: String = HomeScreenActivity::class.java.simpleName

        // Tag used to identify AppSelection fragment.
        private const val FRAGMENT_TAG_APP_SELECTION =
            "HomeScreenActivity.FRAGMENT_TAG_APP_SELECTION"

        /**
         * Get the Intent for this Activity
         *
         * @param context The context to Launch from
         * @return Intent for the activity
         */
        fun newIntent(context: Context): Intent {
            return Intent(context, HomeScreenActivity::class.java)
        }
    }

    /**
     * Holds the notification count, the inverted-colour flag and the debug weather flag that the
     * toolbar and debug menu read; it must receive init(this) before the toolbar composes.
     */
    private val viewModel: HomeScreenViewModel by viewModels()
    /**
     * Assigned only when onCreate gets past the expiring/finishing check; touching it after an
     * early return throws.
     */
    private lateinit var toolbar: ComposeView
    /**
     * The open colour dialog, if any; onPause dismisses and clears it, and the no-argument
     * setTintColor dismisses it before creating a new one.
     */
    private var colorPicker: ColorPicker? = null
    /**
     * Snapshot of the app-wide tinter taken in onCreate; it is not refreshed here, because every
     * tint change restarts the activity instead.
     */
    private var appTint: AppThemeTinter? = null

    // represents the current style being displayed
    private var currentStyle: StyleTypes? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Skip the home screen setup when the app is expiring or finishing
        if (isExpiring || isFinishing) {
            Timber.d("onCreate: Skipping home screen creation because app is going away")
            return
        }

        setContentView(R.layout.activity_homescreen)
        toolbar = findViewById<ComposeView>(R.id.home_screen_toolbar)
        appTint = AppStateManager.getAppThemeTinter()

        // Runs before setContent because createToolbarParams reads viewModel.notificationNumber
        // and the debug flags during composition.
        viewModel.init(this)

        toolbar.apply {
            // Keeps the toolbar composition alive until the view tree's lifecycle is destroyed,
            // rather than when the view detaches.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        setContent {
            IxroTorTheme(false) {
                val toolbarParams = createToolbarParams()
                HomeScreenToolbar(toolbarParams)
            }
        }
        }

        // Bar tinting depends on the current theme state, so it is reapplied on every creation,
        // including re-creations that restore saved state.
        CustomColorManager.tintHomeScreenStatusBar(this)
        CustomColorManager.tintNavigationBar(this)

        // If there isn't a stored state, show the default style
        if (savedInstanceState == null || !savedInstanceState.containsKey(
                SS_HOME_SCREEN_LOADED
            )
        ) {
            // Example: on a first launch there is no bundle, so a fragment is committed; after a
            // rotation the key is present and setStyle is skipped.
            currentStyle = defaultStyle
            setStyle(currentStyle)
        }

        // The review modal and the ad request run on every creation that gets past the early
        // return, whether or not state was restored.
        InAppReviewModal.launchModal(this)
        // request front page ad
        configureAdRequest(
            contextId = ContextId.FRONT_PAGE,
            targeting = AdTargeting.frontpage(location = AppStateManager.getDetectedLocation())
        )


    }

    /**
     * Recomputed from the settings on each access, so changes to the setting apply the next time
     * it is read.
     */
    private val defaultStyle: StyleTypes
        get() {
            val home = AppStateManager.getAppData().settings
                .getSettingForKey("FRONT_PAGE_STYLE")
            // A style name that is not a StyleTypes constant after upper-casing falls back to
            // TILES. When the setting is absent, TILES is used.
            val name = home.orNull()?.uppercase(Locale.ROOT)
                    ?: "TILES".uppercase(Locale.ROOT)
            // Example: a setting of "featured_stories" becomes "FEATURED_STORIES" and matches;
            // "grid" matches no constant and gives TILES.
            return StyleTypes.values().firstOrNull { it.name == name } ?: StyleTypes.TILES
        }

    /**
     * Creates an HomeScreenToolbarParams object to be used in the toolbar setup.
     * @return the created object
     */
    internal fun createToolbarParams(): HomeScreenToolbarParams {
        val settings = AppStateManager.getAppData()
            .settings
        val darkMode: Boolean = CustomColorManager.isDarkMode(this)
        // check for a URL in the data we were sent from the server.
        // in dark mode the dark logo is tried first, falling back to the default logo
        val logoKey = if (darkMode) "TABLET_LOGO_DARK" else "TABLET_LOGO"
        // A missing setting yields an empty string, and the empty check below treats that as no
        // logo.
        var logoUrl = settings.getSettingForKey(logoKey).or("") as String
        // Example: in dark mode with no TABLET_LOGO_DARK, TABLET_LOGO is used; in light mode an
        // empty TABLET_LOGO stays empty.
        if (logoUrl.isEmpty() && darkMode) {
            Timber.d("Dark logo not found, using default")
            logoUrl = settings.getSettingForKey("TABLET_LOGO").or("") as String
        }

        // Throws if onCreate returned early, because appTint is then still null.
        val currentAppTint = appTint!!
        val customToolbarColor =
            Color(currentAppTint.toolbarColor) // the custom color if there is one
        val defaultToolbarColor = Color(
            CustomColorManager.invertColor(this)
        ) // the default app color based on Dark/Light mode

        // Create the style parameters object
        val styleParams = HomeScreenToolbarStyleParams(
            customToolbarColor,
            defaultToolbarColor
        )

        // notificationNumber is read as a value at composition time; the click handlers are passed
        // as function references into this activity.
        return HomeScreenToolbarParams(
            logoURL = logoUrl,
            onSettingsClick = ::onSettingsMenuSelected,
            onNotificationsClick = ::configureNotificationMenu,
            notificationNumber = viewModel.notificationNumber.value.toInt(),
            toolbarStyleParams = styleParams,
            debugMenuParams = getDebugMenuParams()
        )
    }

    private fun debugMenuChangeWeatherVisibility(newState: Boolean){
        viewModel.isDebugWeatherVisible.value = newState
    }

    /**
     * The when below switches on the parameter, which shadows the field; any value other than the
     * three listed, including null, selects PowerStripFragment, while the field falls back to
     * defaultStyle.
     */
    private fun setStyle(currentStyle: StyleTypes?) {
        this.currentStyle = currentStyle ?: defaultStyle

        // set the style of the home page based on style parameter
        val manager = supportFragmentManager
        val fragmentTransaction = manager.beginTransaction()
        // Lets the fragment manager optimise the replace together with other pending operations in
        // the same transaction.
        fragmentTransaction.setReorderingAllowed(true)

        when (currentStyle) {
            StyleTypes.FEATURED_STORIES -> {
                fragmentTransaction.replace(
                    R.id.home_screen_fragment_container_view,
                    FeaturedStoriesFragment::class.java,
                    null,
                    null
                )
            }

            StyleTypes.TILES -> fragmentTransaction.replace(
                R.id.home_screen_fragment_container_view,
                TilesFragment::class.java, null, null
            )

            StyleTypes.THE_HIGHLIGHTER -> {
                fragmentTransaction.replace(
                    R.id.home_screen_fragment_container_view,
                    HighlighterFragment::class.java, null, null
                )
            }

            else ->
                fragmentTransaction.replace(
                    R.id.home_screen_fragment_container_view,
                    PowerStripFragment::class.java, null, null
                )
        }

        // commit is asynchronous, so the new fragment is attached after this method returns.
        fragmentTransaction.commit()
    }

    override fun onResume() {
        super.onResume()
        // The update check runs before the isExpiring return, so it still happens when the rest of
        // the refresh is skipped.
        ForceUpdate.checkForUpdate(this)
        if (isExpiring) return

        viewModel.refreshAlerts()
        viewModel.refreshSubscriptionData(this)
        // Timing is logged only when the result is not negative.
        val ms = ElapsedTime.getTime()
        if (ms > -1) {
            Timber.d("HomePage visible in %s ms", ms)
        }

        // A front page view is recorded in both the session and Firebase on every resume,
        // including returns from settings or dialogs.
        val session = MLNSession.getExistingInstance(this)
        session.recordEvent(
            session.eventFactory.createFrontPageViewEvent()
        )
        TrackEventUseCase().invoke(FirebaseEventMapper.mapFrontPageViewEvent())
    }

    override fun onPause() {
        super.onPause()

        // remove any rogue dialogs here
        if (colorPicker != null) {
            colorPicker!!.dismiss()
            colorPicker = null
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only a flag is saved; the fragment itself is left to the fragment manager's own state
        // restore.
        outState.putBoolean(SS_HOME_SCREEN_LOADED, true)
    }

    /**
     * The chosen colour comes back through onColorSelected, which applies it together with the
     * current inversion flag.
     */
    private fun setTintColor() {
        val currentAppTint = appTint!!
        val currentColor = currentAppTint.color
        if (colorPicker != null) {
            colorPicker!!.dismiss()
        }

        // create and launch a color picker
        colorPicker = ColorPicker(this)
            .setListener(this)
            .setColor(currentColor)
        colorPicker!!.show()
    }

    private fun invertTintColor(isInverted: Boolean) {
        // Stores the flag in the view model first, then reapplies the current colour with the new
        // inversion, which restarts the activity.
        viewModel.isInvertedColor.value = isInverted

        val currentAppTint = appTint!!
        setTintColor(currentAppTint.color, isInverted)
    }

    /**
     * Restarts via the loading activity and passes this activity's intent along, then finishes
     * this instance.
     */
    private fun onAppReloadSelected(): Boolean {
        startActivity(AppLoadingActivity.Companion.newIntent(this, intent))
        finish()
        Toast.makeText(this, getString(R.string.reloading_app), Toast.LENGTH_SHORT).show()
        return true
    }

    internal fun onSettingsMenuSelected(): Boolean {
        // launch the settings page
        startActivity(SettingsActivity.getLaunchIntent(this))

        return true
    }

    /**
     * The hidden-content flag is persisted before the restart.
     */
    private fun onToggleHiddenContentSelected(isActivated: Boolean) {
        val sharedPreferences = AppStateManager.getSharedPreferences(this)
        Persistence.setShowHiddenContent(sharedPreferences, isActivated)
        startActivity(AppLoadingActivity.Companion.newIntent(this, intent))
        finish()
        Toast.makeText(this, getString(R.string.reloading_app), Toast.LENGTH_SHORT).show()
    }

    private fun onSetAppIdSelected(): Boolean {
        // Get login credentials we passed originally if they exist.
        val sharedPreferences =
            AppStateManager.getSharedPreferences(this)
        // Cached tester credentials may be absent, so null user and password are passed on to the
        // fragment.
        val user = TesterLoginActivity.getCachedUser(sharedPreferences)
            .orNull()
        val password = TesterLoginActivity.getCachedPassword(sharedPreferences)
            .orNull()
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        val fragment: Fragment = AppSelectionFragment.newFragment(true, user, password)
        // Added over root_view with a back stack entry, so a back press pops the selection screen
        // before leaving the activity.
        fragmentTransaction.add(R.id.root_view, fragment, FRAGMENT_TAG_APP_SELECTION)
            .addToBackStack(FRAGMENT_TAG_APP_SELECTION)
            .commit()
        return true
    }

    private fun onLaunchDeveloperSettings(): Boolean {
        startActivity(
            SettingsActivity.settingsIntent(this, SettingsActivity.SettingType.TEST_APP)
        )
        return true
    }

    /**
     * A new interactor is built on each call, using the shared network service.
     */
    override fun getLoginInteractor(): AppListLoginInteractor {
        return AppListLoginInteractor.Impl(AppStateManager.getNetworkService())
    }

    override fun removeSearch() {
        // Finds the selection fragment by the tag used when it was added; nothing happens if it is
        // not showing.
        val app = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_APP_SELECTION)
        if (app != null) {
            supportFragmentManager.beginTransaction().remove(app).commit()
        }
    }

    override fun onAppSelected(appId: String) {
        // The new app id is stored before the loading activity starts, then this activity
        // finishes.
        AppStateManager.setAppId(this, appId)
        startActivity(AppLoadingActivity.Companion.newIntent(this, intent))
        finish()
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onBackPressed() {
        val fm = supportFragmentManager
        Preconditions.checkNotNull(fm, "Unable to get fragment manager")
        // popBackStackImmediate returns false when the back stack is empty; only then does the
        // default back handling run.
        if (!fm.popBackStackImmediate()) {
            super.onBackPressed()
        }
    }

    override fun onColorSelected(color: Int) {
        val currentAppTint = appTint!!
        // Keeps the current inversion; setTintColor restarts the activity, and the picker is then
        // dismissed.
        setTintColor(color, currentAppTint.isInverted)

        if (colorPicker != null) {
            colorPicker!!.dismiss()
        }
    }

    override fun findAdContainerView(): CoordinatorLayout {
        return findViewById<CoordinatorLayout>(R.id.coordinator_layout)
    }

    internal fun configureNotificationMenu() {
        // Returns without navigating when the app does not support push.
        val supported: Boolean = ModuleManager.pushModule.doesAppSupportPush()
        if (!supported) {
            return
        }

        val mlnJumpUri = MlnJumpUri(SubcategoryType.PUSH)
        val intent = MlnUriIntents.forCategory(this, mlnJumpUri)
        startActivity(intent)
    }

    private fun setTintColor(color: Int, inverted: Boolean) {
        val sharedPreferences = AppStateManager.getSharedPreferences(this)
        Persistence.setDebugTintOverride(sharedPreferences, inverted)
        // Drops the alpha byte. Example: 0xFF3366CC masked with 0xFFFFFF gives 0x3366CC, formatted
        // as "#3366CC".
        val formatted = String.format("#%06X", 0xFFFFFF and color)
        Persistence.setDebugColorOverride(sharedPreferences, formatted)
        val newTint = AppThemeTinter(color, inverted)
        // The global tinter is replaced before the restart, so the relaunched activity reads the
        // new colour in onCreate.
        AppStateManager.setAppThemeTinter(newTint)
        // Relaunches with this activity's own intent and finishes, so the whole screen is rebuilt
        // with the new tint.
        startActivity(intent)
        finish()
    }

    override fun getAudioFrameId(): Int? {
        return R.id.`audio_dash_frame`
    }

    private fun getDebugMenuParams(): HomeScreenToolbarDebugMenuParams? {

        // Debug callbacks are exposed only in debug builds; release builds return null.
        if(BuildConfig.DEBUG)
            return HomeScreenToolbarDebugMenuParams(
                ::onSetAppIdSelected,
                ::setTintColor,
                viewModel.isInvertedColor.value,
                ::invertTintColor,
                Persistence.shouldShowHiddenContent(AppStateManager.getSharedPreferences(this)),
                ::onToggleHiddenContentSelected,
                ::onAppReloadSelected,
                ::onLaunchDeveloperSettings,
                viewModel.isDebugWeatherVisible,
                ::debugMenuChangeWeatherVisibility,
                ::setStyle
            )

        return null
    }
}
