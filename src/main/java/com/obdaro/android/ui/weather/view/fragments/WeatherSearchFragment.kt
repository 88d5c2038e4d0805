/*
 * Puts a weather-channel search field into the action bar as a collapsible menu item and reports
 * the user's choice to the host activity, which must implement OnChannelFoundListener. onCreate
 * sets up discovery and the adapter, onCreateView builds the search view, click-out overlay and
 * icon, and onCreateOptionsMenu then wraps them in the menu item, so that order matters.
 * Suggestions come from a geo lookup for the detected location, and the results become the
 * adapter's default channels. Picking a channel collapses the menu item and notifies the listener;
 * empty or unmatched input only reports that the search is complete.
 */
package com.obdaro.android.ui.weather.view.fragments

import android.content.Context
import android.graphics.drawable.Drawable
import android.location.Location
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.obdaro.android.mln.application.permission.PermissionManager
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.utils.CustomColorManager
import com.obdaro.android.ui.weather.adapter.WeatherSearchAdapter
import com.obdaro.android.ui.weather.view.WeatherSearchCompleteView
import com.obdaro.mlndata.channels.weather.WeatherChannelDiscovery
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.obdaro.mlndata.content.util.RxDataUtils
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.newssynergy.farm.R
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber

class WeatherSearchFragment : Fragment(), WeatherSearchCompleteView.OnBackListener {

    /**
     * Listener for when the location (or no location) has been set for searching
     */
    interface OnChannelFoundListener : PermissionManager.OnPermissionStatusListener {
        fun onChannelFound(channel: WeatherContentChannel)
        fun onGetUserLocation()
        fun onChannelSearchComplete()
    }

    /**
     * Every use goes through ?. so a null listener simply skips the callback.
     */
    private var listener by WeakRef<OnChannelFoundListener?>(null)

    private var searchView: WeatherSearchCompleteView? = null
    private var clickout: View? = null
    private var adapter: WeatherSearchAdapter? = null

    private var discovery: WeatherChannelDiscovery? = null
    private var defaultChannelSubscription: Subscription? = null
    /**
     * The location the last geo lookup was started for, so repeated calls with the same
     * coordinates don't start another lookup.
     */
    private var detectedLocation: Location? = null

    private var expandOnStart = false

    // needed to tint the icon for the searchView
    private var iconDrawable: Drawable? = null

    // menu item to use for collapsing and expanding
    private var menuItem: MenuItem? = null


    /**
     * Fails fast with IllegalStateException from checkNotNull when the activity does not implement
     * OnChannelFoundListener.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val activity = requireActivity()
        val listener = activity as? OnChannelFoundListener
        checkNotNull(listener) { "Activities that use $TAG must implement OnChannelFoundListener" }
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        discovery = ModuleManager.getWeatherModule().discovery
        adapter = WeatherSearchAdapter(discovery)
        // searchView is still null at this point, so the Find Nearby entry is only added if the
        // view exists by the time the result is delivered on the main thread.
        refreshLocationSuggestions(AppStateManager.getDetectedLocation())

        expandOnStart = arguments?.getBoolean(ARG_EXPAND_ON_START, false) ?: false

        // need this in order to use the action bar's menu inside the fragment
        setHasOptionsMenu(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any pending geo lookup so its callback no longer updates the adapter.
        defaultChannelSubscription?.unsubscribe()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        searchView = inflater.inflate(R.layout.weather_channel_search_layout, container, false) as WeatherSearchCompleteView
        searchView?.setAdapter(adapter)
        searchView?.setOnBackListener(this)
        // A UserLocationChannel row asks for the user's location, and a normal channel row is
        // reported as found; anything else is only logged.
        searchView?.setOnItemClickListener { parent, _, position, _ ->
            parent.adapter.getItem(position).let {
                when (it) {
                    is UserLocationChannel -> getUserLocation()
                    is WeatherContentChannel -> setChannelFound(it)
                    else -> Timber.e("Item at position %d is %s", position, it.javaClass.simpleName)
                }
            }
        }
        // Handles the IME Done action, or a key-down event arriving with action id 0; both are
        // consumed by returning true, and every other action falls through.
        searchView?.setOnEditorActionListener { v, actionId, event ->
            when {
                actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null
                        && event.action == KeyEvent.ACTION_DOWN
                        && actionId == 0) -> {
                    val searchText: CharSequence? = v.text
                    when {
                        searchText.isNullOrEmpty() -> {
                            setSearchClosed()
                        }
                        // Text equal to the Find Nearby label is consumed without closing the
                        // search or choosing a channel.
                        searchText.toString() == UserLocationChannel.instanceName -> {
                            // do nothing
                        }
                        searchView!!.adapter.count > 0 -> {
                            // The first suggestion wins, so typing "Bos" with suggestions [Boston,
                            // Bossier] selects Boston; a UserLocationChannel at the top also
                            // passes this cast, since it extends WeatherContentChannel.
                            val top: WeatherContentChannel = searchView!!.adapter.getItem(0) as WeatherContentChannel
                            setChannelFound(top)
                        }
                        else -> {
                            setSearchClosed()
                        }
                    }
                    true
                }
                else -> {
                    false
                }
            }
        }

        searchView?.setBackgroundColor(ContextCompat.getColor(searchView!!.context, R.color.background))
        searchView?.setTextColor(ContextCompat.getColor(searchView!!.context, R.color.colorOnSurface))

        // The click-out layout is the fragment's own view, while searchView is not added here and
        // is handed to the menu item as its action view.
        clickout = inflater.inflate(R.layout.fragment_channel_search, container, false)
        clickout?.setOnClickListener {
            menuItem!!.collapseActionView()
        }

        val context = inflater.context
        val customColorManager = CustomColorManager
        iconDrawable = customColorManager.getTintedDrawable(context, R.drawable.ic_add)

        return clickout
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // Usually a no-op, because the coordinate guard skips the lookup when the location has not
        // changed since onCreate.
        refreshLocationSuggestions(AppStateManager.getDetectedLocation())

        menuItem = menu.add("Search")
                .setIcon(iconDrawable)
                .setActionView(searchView)
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
                .setOnActionExpandListener(object : MenuItem.OnActionExpandListener {

                    private val inputManager: InputMethodManager?
                        get() = activity?.let { it.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager }

                    // Expanding clears the text, shows the default suggestions, focuses the field,
                    // shows the soft keyboard and reveals the click-out overlay.
                    override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                        searchView?.run {
                            setText("")
                            invalidate()
                            showDropDown()
                            requestFocus()
                        }
                        inputManager?.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)

                        clickout!!.visibility = View.VISIBLE
                        return true
                    }

                    // Every collapse also reports that the search is complete, including collapses
                    // triggered by back press, the overlay or a selection.
                    override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                        searchView?.dismissDropDown()

                        inputManager?.also { it.hideSoftInputFromWindow(item.actionView?.windowToken, 0) }

                        clickout?.visibility = View.GONE
                        setSearchClosed()
                        return true
                    }
                })

        // Set from the fragment arguments in onCreate, so a fragment created with
        // newInstance(true) opens already expanded.
        if (expandOnStart) {
            menuItem?.expandActionView()
        }
    }

    fun expandSearch() {
        menuItem?.expandActionView()

    }


    /**
     * Re-do the search on the new location
     *
     * @param location new detected location
     */
    fun refreshSearch(location: Location) {
        refreshLocationSuggestions(location)
        // The dropdown is reopened only while the search view is on screen; otherwise only the
        // adapter's suggestions are updated.
        if (searchView != null && searchView!!.isShown) {
            searchView!!.showDropDown()
        }
    }

    /**
     * Refresh the suggestions using the new location
     *
     * @param location new location
     */
    fun refreshLocationSuggestions(location: Location) {
        // A lookup runs on the first call or when latitude or longitude differ; a call with
        // identical coordinates leaves the current suggestions untouched.
        if (detectedLocation == null || detectedLocation?.latitude != location.latitude
                || detectedLocation?.longitude != location.longitude) {

            val settingsLookup = AppStateManager.getAppData().settings
            // Both defaults are read as strings and parsed to Double, and a missing setting
            // becomes null. Since a null can never equal the location's coordinates, the Find
            // Nearby entry is then never added.
            val lat: Double? = settingsLookup.getSettingForKey<Double>("DEFAULT_LATITUDE", RxDataUtils.STRING_AS_DOUBLE).orNull()
            val lon: Double? = settingsLookup.getSettingForKey<Double>("DEFAULT_LONGITUDE", RxDataUtils.STRING_AS_DOUBLE).orNull()

            detectedLocation = location
            // Drops the previous lookup so a slower, older result cannot overwrite suggestions for
            // the new location.
            defaultChannelSubscription?.unsubscribe()
            defaultChannelSubscription = discovery?.lookupChannelByGeo(location.latitude, location.longitude)
                    ?.toList()
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribe({ searchEntries ->
                        if (searchView?.text?.isEmpty() == true &&
                            location.latitude == lat && location.longitude == lon) {
                            // Find Nearby is placed first only when the field is empty and the
                            // location equals the configured default coordinates, for example 40.0
                            // and -75.0 for both.
                            searchEntries.add(0, UserLocationChannel.instance)
                        }
                        adapter?.setDefaultChannels(searchEntries)
                    }, { e ->
                        Timber.e(e, "Geo channel lookup failed")
                    })

        }
    }

    /**
     * Collapsing first fires the collapse listener, so the host receives onChannelSearchComplete
     * before onChannelFound.
     */
    private fun setChannelFound(channelFound: WeatherContentChannel) {
        menuItem?.collapseActionView()
        listener?.onChannelFound(channelFound)
    }

    private fun setSearchClosed() {
        listener?.onChannelSearchComplete()
    }

    /**
     * Clears the field so Find Nearby text does not remain as a query while the host resolves the
     * user's location.
     */
    private fun getUserLocation() {
        // clear the search text field
        searchView?.setText("")
        listener?.onGetUserLocation()
    }

    /**
     * Override the back press to collapse the search view
     *
     * @return true if the back button was handled here
     */
    override fun onBackPressed(): Boolean {
        // collapse the search view
        menuItem?.also {
            // Consumes the back press only while the search is expanded; otherwise false lets the
            // caller handle it.
            if (it.isActionViewExpanded) {
                it.collapseActionView()
                return true
            }
        }
        return false
    }

    /**
     * Meta data for the user's current location - used with a reserved id to indicate we should search on user location
     */
    class UserLocationChannel(id: String, name: String?, isPushEnabled: Boolean, feed: String?, latitude: Double,
                              longitude: Double) : WeatherContentChannel(id, name, isPushEnabled, feed, latitude, longitude) {
        /**
         * Each read of instance builds a new object with the reserved id, push disabled, no feed
         * and coordinates 0.0, 0.0.
         */
        companion object {
            @JvmStatic
            val instanceName = "Find Nearby"
            @JvmStatic
            val instanceId = "USER_LOCATION_ID"

            /**
             * @return a new instance of a UserLocationChannel
             */
            @JvmStatic
            val instance: UserLocationChannel
                get() = UserLocationChannel(instanceId, instanceName, false, null, 0.0, 0.0)
        }
    }

    companion object {
        @JvmStatic
        val TAG: String = WeatherSearchFragment::class.java.simpleName
        @JvmStatic
        val ARG_EXPAND_ON_START = "$TAG.ARG_EXPAND_ON_START"

        /**
         * Creates a new WeatherSearchFragment
         *
         * @param expandOnStart whether to start the view expanded
         * @return a new instance of WeatherSearchFragment
         */
        @JvmStatic
        fun newInstance(expandOnStart: Boolean): WeatherSearchFragment {
            // Capacity 1 matches the single boolean argument stored below.
            val args = Bundle(1)
            args.putBoolean(ARG_EXPAND_ON_START, expandOnStart)
            val fragment = WeatherSearchFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
