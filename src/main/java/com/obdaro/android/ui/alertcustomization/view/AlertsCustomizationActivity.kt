/*
 * Hosts the alert customization screen. It builds a toolbar and a tab bar with up to two tabs,
 * news topics first and weather second, and swaps a topic or weather settings fragment into the
 * container as tabs change. Which tabs appear depends on the push and weather modules, and the
 * launch intent's push type picks the opening tab. The fragments also call back into this activity
 * for the enable-push button, for location lookups that need permission and for weather channel
 * search results. The location lookup's subscription is kept until a new lookup starts or
 * onDestroy runs.
 */
package com.obdaro.android.ui.alertcustomization.view

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import android.view.ViewStub
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.obdaro.android.data.push.Subscribable
import com.obdaro.android.data.push.data.PushType
import com.obdaro.android.di.PushModule
import com.obdaro.android.mln.application.location.ObservableLocationService
import com.obdaro.android.mln.application.permission.LocationPermissionActivity
import com.obdaro.android.mln.application.permission.PermissionManager
import com.obdaro.android.ui.alertcustomization.data.ButtonData
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.utils.CustomColorManager
import com.obdaro.android.ui.weather.view.fragments.WeatherSearchFragment
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.ixrotor.android.mln.kotlin.extensions.CheckedWeakRef
import com.newssynergy.farm.R
import java.util.concurrent.TimeUnit
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber

class AlertsCustomizationActivity : LocationPermissionActivity(),
        ButtonViewHolder.ButtonActivity, WeatherSearchFragment.OnChannelFoundListener {

    companion object {
        const val TOPIC_TAG = "TOPIC_TAG"
        const val WEATHER_TAG = "WEATHER_TAG"
        const val TAG = "AlertsCustomizationActivity"
        const val EXTRA_PUSH_TYPE = "$TAG.EXTRA_PUSH_TYPE"

        @JvmStatic
        fun getLaunchIntent(context: Context, pushType: PushType): Intent {
            val intent = Intent(context, AlertsCustomizationActivity::class.java)
            intent.putExtra(EXTRA_PUSH_TYPE, pushType)
            return intent
        }
    }

    /**
     * Set by setSelectedTab, which uses it to pop the weather search when the user leaves the
     * weather tab.
     */
    private var currentFragment: AlertsCustomizationFragment? = null

    /**
     * Both fragments are created once with the activity and reused on every tab switch, so the
     * callbacks below always reach the same instances.
     */
    private val weatherFragment = WeatherAlertSettingsFragment()
    private val topicFragment = TopicAlertSettingsFragment()

    private var resolveLocationSub: Subscription? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the superclass's onCreate has already finished the activity, nothing else is set up.
        if (isFinishing) {
            return
        }

        val pushModule = ModuleManager.getPushModule()
        val weatherModule = ModuleManager.getWeatherModule()
        // finish() does not return, so return here to skip building the layout below.
        if (!PushModule.canCustomizeAlerts(pushModule, weatherModule)) {
            finish()
            return
        }

        setContentView(R.layout.activity_push_customization)
        val root = findViewById<CoordinatorLayout>(R.id.root_view)
        val toolbarStub = root.findViewById<View>(R.id.toolbar_stub) as? ViewStub
                ?: throw IllegalStateException("Unable to find view with id ${root.resources.getResourceEntryName(R.id.toolbar_stub)} and type ViewStub")
        // The custom inflater must be set before inflate() for the toolbar to be built with it,
        // and the lookups below come after inflation.
        toolbarStub.layoutInflater = CustomColorManager.inflater(this)
        toolbarStub.inflate()

        val toolbarFrame = root.findViewById<View>(R.id.toolbar_frame) as? FrameLayout
                ?: throw IllegalStateException("Unable to find view with id ${root.resources.getResourceEntryName(R.id.toolbar_frame)} and type FrameLayout")
        val toolbar = root.findViewById<View>(R.id.toolbar) as? Toolbar
                ?: throw IllegalStateException("Unable to find view with id ${root.resources.getResourceEntryName(R.id.toolbar)} and type Toolbar")
        // The toolbar's own title is blanked, and the visible title goes in the separate
        // toolbar_title view.
        toolbar.setTitle("")
        val toolbarTitle = root.findViewById<View>(R.id.toolbar_title) as? TextView
                ?: throw IllegalStateException("Unable to find view with id ${root.resources.getResourceEntryName(R.id.toolbar_title)} and type TextView")
        toolbarTitle.text = getString(R.string.customization_title)
        val lp = toolbarFrame.layoutParams as AppBarLayout.LayoutParams
        // Zero scroll flags keep the toolbar frame fixed instead of scrolling away with the
        // content.
        lp.scrollFlags = 0

        // Stays null when there is no intent, no extras, or an extra that is not a PushType.
        var requestedType: PushType? = null
        if (intent != null) {
            val intentExtras = intent.extras
            if (intentExtras != null) {
                requestedType = intentExtras.get(EXTRA_PUSH_TYPE) as? PushType
            }
        }
        // the requested type only applies when the topics tab is present
        var pushType: PushType? = null
        var tabs = 0
        val navigation = root.findViewById<View>(R.id.navigation_tabs) as? TabLayout
                ?: throw IllegalStateException("Unable to find view with id ${root.resources.getResourceEntryName(R.id.navigation_tabs)} and type TabLayout")

        navigation.visibility = View.VISIBLE
        navigation.tabMode = TabLayout.MODE_FIXED
        navigation.tabGravity = TabLayout.GRAVITY_FILL

        navigation.setPadding(0, 0, 0, 0)

        // The topics tab is added first, so when both tabs exist it sits at position 0 and weather
        // at position 1.
        if (PushModule.canCustomizeTopics(pushModule)) {
            val topicsTab = navigation.newTab()
            topicsTab.text = "News Alerts"

            navigation.addTab(topicsTab)
            tabs++
            pushType = requestedType
        }

        if (PushModule.canCustomizeWeather(weatherModule)) {
            // Weather is the fallback when no type came from the topics branch: with both tabs and
            // no extra, pushType becomes WEATHER and the weather tab opens.
            if (pushType == null) {
                pushType = PushType.WEATHER
            }
            tabs++

            val weatherTab = navigation.newTab()
            weatherTab.text = "Weather Alerts"

            navigation.addTab(weatherTab)
            // The listener calls setSelectedTab without the TabLayout, so it swaps fragments
            // without selecting the tab again; it is attached only when the weather tab exists.
            navigation.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    setSelectedTab(tab.position)
                }

                override fun onTabReselected(tab: TabLayout.Tab) {
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {
                }
            })
        }

        if (tabs < 2) {
            navigation.visibility = View.GONE
        } else {
            navigation.visibility = View.VISIBLE
        }

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Position 1 means weather and anything else means topics. With only the weather tab,
        // position 1 is still passed: getTabAt(1) is null, so no tab is selected, yet the weather
        // fragment is shown.
        setSelectedTab(if (pushType == PushType.WEATHER) 1 else 0, navigation)
        CustomColorManager.tintSimpleToolbar(this, toolbar, navigation)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops a location lookup still in flight so its handlers do not run against a destroyed
        // activity.
        resolveLocationSub?.unsubscribe()
        resolveLocationSub = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onButtonPressed(purpose: ButtonData.Purpose) {
        when (purpose) {
            ButtonData.Purpose.ENABLE_PUSH ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ModuleManager.getPushModule().pushManager.setPushEnabled(true)
                        Subscribable.shuntToSettings(this)
                    } else {
                        ModuleManager.getPushModule().pushManager.setPushEnabled(true)
                        topicFragment.setEnabled(true)
                        weatherFragment.setEnabled(true)
                    }
        }
    }

    override fun onGetUserLocation() {
        // Skips a new request while one is already pending; the answer arrives in
        // onPermissionStatus.
        if (!this.isRequesting(this)) {
            requestPermission(PermissionManager.Permission.LOCATION, this)
        }
    }

    override fun onPermissionStatus(permission: PermissionManager.Permission, status: PermissionManager.Permission.Status) {
        when(permission) {
            // GRANTED starts the lookup, and DENIED shows a toast and refreshes with the stored
            // location. Other statuses are ignored, and any other permission throws.
            PermissionManager.Permission.LOCATION -> {
                if (status == PermissionManager.Permission.Status.GRANTED) {
                    resolveCurrentLocation()
                } else if (status == PermissionManager.Permission.Status.DENIED) {
                    needLocationPerms()
                }
            }
            else -> throw IllegalArgumentException("Permission status was updated for an unknown permission type " + permission)
        }
    }

    override fun onChannelFound(channel: WeatherContentChannel) {
        val weatherManager = ModuleManager.getPushModule().pushManager.weatherManager

        // Channels already tracked are left unchanged, so a repeated search result adds nothing.
        if (weatherManager.isTrackingChannel(channel.id)) {
            return
        }

        // A new channel gets push only when both the channel and the global push setting allow it.
        val pushEnabledForChannel = channel.isPushEnabled && ModuleManager.getPushModule().pushManager.isPushEnabled
        weatherManager.addChannel(channel, pushEnabledForChannel)
        weatherFragment.reloadAdapters()
    }

    override fun onChannelSearchComplete() {
        weatherFragment.popSearch()
    }

    /**
     * Position 1 shows the weather fragment and any other value shows the topic fragment, popping
     * the weather search first when leaving weather. replace() keeps a single fragment in the
     * container, and the tab is selected only when a TabLayout is passed.
     */
    private fun setSelectedTab(position: Int, navigation: TabLayout? = null) {
        navigation?.getTabAt(position)?.select()

        val fragment: AlertsCustomizationFragment
        val tag: String
        when (position) {
            1 -> {
                fragment = weatherFragment
                tag = WEATHER_TAG
            }
            else -> {
                if (currentFragment == weatherFragment) {
                    weatherFragment.popSearch()
                }
                fragment = topicFragment
                tag = TOPIC_TAG
            }
        }

        currentFragment = fragment

        supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragment_container, fragment, tag)
                .commit()
    }

    private fun resolveCurrentLocation() {
        val weatherManager = ModuleManager.getWeatherModule()
        val contextRef by CheckedWeakRef(this)
        // Any earlier lookup is cancelled first; the subscription is kept so onDestroy can
        // unsubscribe it.
        resolveLocationSub?.unsubscribe()
        // Gets a location with a one-second argument, saves it as the detected location, then
        // searches weather channels near it. A null location makes it!! throw, which reaches the
        // error handler like any other failure. Results are handled on the main thread: success
        // refreshes the search from the saved location, and failure shows a toast, refreshes and
        // logs.
        resolveLocationSub = ObservableLocationService(this)
                .getLocation(1, TimeUnit.SECONDS)
                .doOnNext { AppStateManager.setDetectedLocation(it) }
                .flatMap { weatherManager.searchByGeo(it!!, contextRef) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ this.refreshSearch() }, {
                    unableToGetLocation()
                    Timber.w(it, "Failed to resolve channel from geocode location")
                })
    }

    /**
     * The refresh after the toast uses whatever location AppStateManager already holds.
     */
    private fun unableToGetLocation() {
        Toast.makeText(this, R.string.failed_to_get_location, Toast.LENGTH_SHORT).show()
        refreshSearch()
    }

    private fun needLocationPerms() {
        Toast.makeText(this, R.string.need_location_perms, Toast.LENGTH_SHORT).show()
        refreshSearch()
    }

    /**
     * Feeds the weather fragment the location last stored in AppStateManager, which
     * resolveCurrentLocation sets before it searches.
     */
    private fun refreshSearch() {
        weatherFragment.refreshSearch(AppStateManager.getDetectedLocation())
    }

}
