/*
 * Lets the user pick weather locations: it hosts a search fragment in a themed toolbar screen and
 * routes location-permission results, current-location lookup and found channels to a presenter.
 * The presenter is built in onCreate from module settings and a ViewOptions object that reads and
 * writes tutorial flags in shared preferences. A granted location permission starts
 * resolveCurrentLocation, which stores the detected location and the matching channel and then
 * refreshes the search fragment. Channel selection is reported to the caller through
 * RESULT_LOCATION_SELECTED, and onDestroy detaches the presenter and cancels any pending lookup.
 */
package com.obdaro.android.ui.weather.view.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import com.obdaro.android.data.weather.CurrentWeatherState
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.mln.application.location.ObservableLocationService
import com.obdaro.android.mln.application.permission.LocationPermissionActivity
import com.obdaro.android.mln.application.permission.PermissionManager
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.utils.CustomColorManager
import com.obdaro.android.ui.weather.model.TutorialStreamData
import com.obdaro.android.ui.weather.view.fragments.WeatherLocationListFragment
import com.obdaro.android.ui.weather.view.fragments.WeatherSearchFragment
import com.obdaro.android.ui.weather.viewmodel.WeatherLocationListPresenter
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.google.android.material.appbar.AppBarLayout
import com.ixrotor.android.mln.kotlin.extensions.CheckedWeakRef
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.newssynergy.farm.R

import java.util.concurrent.TimeUnit

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

import timber.log.Timber

class ChannelSelectionActivity : LocationPermissionActivity(), WeatherLocationListFragment.Host, WeatherSearchFragment.OnChannelFoundListener {

    override val presenter get() = _presenter
    private lateinit var _presenter: WeatherLocationListPresenter
    private var resolveLocationSub: Subscription? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if(isFinishing || isExpiring) return

        val options = ViewOptions(this)
        val weatherAlerts = ModuleManager.weatherModule.isWeatherAlertsEnabled
        // Push alerts are enabled only when the device supports push and weather alerts are
        // enabled; if either check is false, the presenter gets false.
        val pushWeatherAlerts = ModuleManager.pushModule.doesDeviceSupportPush() && weatherAlerts

        _presenter = WeatherLocationListPresenter(pushWeatherAlerts, ModuleManager.pushModule.pushManager, ModuleManager.weatherModule.state as CurrentWeatherState, options, this)

        setContentView(R.layout.activity_channel_selection)

        val stub = findViewById<ViewStub>(R.id.toolbar_stub)
        // The inflater must be set before inflate(), so the toolbar layout is inflated through
        // CustomColorManager's inflater rather than the default one.
        stub.layoutInflater = CustomColorManager.inflater(this)
        stub.inflate()
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.findViewById<TextView>(R.id.toolbar_title).text = getString(R.string.locations)
        setSupportActionBar(toolbar)
        val rel = findViewById<FrameLayout>(R.id.toolbar_frame)
        val params = rel.layoutParams as? AppBarLayout.LayoutParams
        // A scroll flag of 0 keeps the toolbar frame fixed; if the frame's parent is not an
        // AppBarLayout, the safe cast yields null and nothing changes.
        params?.scrollFlags = 0
        // On recreation the fragment manager restores the search fragment itself, so adding it
        // again would stack a second copy.
        if(savedInstanceState == null){
            supportFragmentManager.beginTransaction()
                    .replace(R.id.search_fragment, WeatherSearchFragment.newInstance(false))
                    .commit()
        }
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        CustomColorManager.tintSimpleToolbar(this, toolbar)
    }
    override fun onDestroy() {
        super.onDestroy()
        // onCreate can return before _presenter is assigned, so detaching without this check would
        // throw for an uninitialised lateinit.
        if(::_presenter.isInitialized) _presenter.detach()
        resolveLocationSub?.unsubscribe()
        resolveLocationSub = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            // Up navigation closes the screen, and the item is reported as handled.
            android.R.id.home -> finish()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onLocationSelected() {
        setResult(RESULT_LOCATION_SELECTED)
        finish()
    }
    override fun resolveCurrentLocation() {
        val channelService = ModuleManager.weatherModule
        // weak reference so the pending lookup does not hold on to the activity
        val contextRef by CheckedWeakRef(this)

        // Cancels any pending lookup before starting a new one, so only the most recent
        // subscription is kept for cleanup.
        resolveLocationSub?.unsubscribe()
        // The chain records the detected location, looks up the channel for it, and switches to
        // the main thread before touching state or views. Success stores the resolved channel;
        // failure shows a toast. Both paths refresh the search fragment.
        resolveLocationSub =  ObservableLocationService(this)
                .getLocation(1, TimeUnit.SECONDS)
                .doOnNext { AppStateManager.setDetectedLocation(it) }
                .flatMap { channelService.searchByGeo(it!!, contextRef) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    channelService.state.setResolvedLocationChannel(it)
                    refreshSearch()
                }, {
                    unableToGetLocation()
                    Timber.w(it, "Failed to resolve channel from location")
                })
    }
    /**
     * This guard stops a second permission dialog from being requested while one is already
     * pending.
     */
    override fun onGetUserLocation() {
        if (isRequesting(this))  Timber.e("already requesting permission")
        else this.requestPermission(PermissionManager.Permission.LOCATION, this)
    }
    /**
     * A granted location permission dismisses the location tutorial item and resolves the
     * location. A denial shows a toast and refreshes the search. Any other status is ignored. A
     * non-location permission throws.
     */
    override fun onPermissionStatus(permission: PermissionManager.Permission, status: PermissionManager.Permission.Status) {
        when (permission) {
            PermissionManager.Permission.LOCATION -> {
                if (status === PermissionManager.Permission.Status.GRANTED) {
                    _presenter.dismissData(TutorialStreamData.REQUEST_LOCATION)
                    resolveCurrentLocation()
                } else if (status === PermissionManager.Permission.Status.DENIED) {
                    needLocationPerms()
                    refreshSearch()
                }
            }
            else -> throw IllegalArgumentException("Permission status was updated for an unknown permission type $permission")
        }
    }

    override fun onChannelFound(channel: WeatherContentChannel) {
        // The result is set here but the activity stays open, so the caller still sees a selection
        // even if the user adds more channels and leaves with back or Up.
        setResult(RESULT_LOCATION_SELECTED)
        _presenter.addChannel(channel)
    }

    private fun unableToGetLocation() {
        Toast.makeText(this, R.string.failed_to_get_location, Toast.LENGTH_SHORT).show()
        refreshSearch()
    }
    private fun needLocationPerms(){
        Toast.makeText(this, R.string.need_location_perms, Toast.LENGTH_SHORT).show()
        refreshSearch()
    }

    private fun refreshSearch() {
        // This finds the search fragment added in onCreate. If it is missing or of another type,
        // nothing happens. Otherwise it passes the last detected location, which
        // resolveCurrentLocation may just have updated.
        supportFragmentManager.findFragmentById(R.id.search_fragment)
                ?.let { it as? WeatherSearchFragment }
                ?.refreshSearch(AppStateManager.getDetectedLocation())
    }

    /**
     * Only a weak reference to the context is held. Each property access fetches the preferences
     * again. Once the context is gone, both getters return false and both setters do nothing.
     */
    class ViewOptions(context: Context) : WeatherLocationListPresenter.ViewOptions {
        private val contextRef by WeakRef(context)
        private val prefs get() = contextRef?.let { AppStateManager.getSharedPreferences(it) }

        override var shouldShowAlert: Boolean
            get() = prefs?.let { Persistence.shouldShowWeatherTutorial(it) } ?: false
            set(b) { prefs?.let { Persistence.setShowWeatherTutorial(it, b) }}
        override var shouldShowLocation: Boolean
            get() = prefs?.let { Persistence.shouldShowLocationTutorial(it) } ?: false
            set(b) { prefs?.let { Persistence.setShowLocationTutorial(it, b) }}
    }

    override fun onChannelSearchComplete() {
    }

    companion object {
        @JvmField
        val RESULT_LOCATION_SELECTED = R.id.channel_selection_activity_channel_selected
        @JvmStatic
        fun newIntent(context: Context) = Intent(context, ChannelSelectionActivity::class.java)
    }
}
