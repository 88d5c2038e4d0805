/*
 * Shows a weather radar map, passes its lifecycle to the map, and links it to a layer presenter
 * and an optional current-conditions presenter. Views and the map manager are built in
 * onCreateView. The presenters are built in onActivityCreated from the weather module, attached in
 * onStart and detached in onStop. The presenter drives the map through the View callbacks (center,
 * layers, animation, opacity, map type). Button taps, map long clicks and the two bottom-sheet
 * pickers send user choices back to it. The pendingDialog and hasPendingActivityLaunch fields keep
 * repeated taps from stacking dialogs or screens.
 */
package com.obdaro.android.mln.weather.radar.barons.mvp

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.baronservices.velocityweather.Map.WeatherMap
import com.baronservices.velocityweather.Map.WeatherMapView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.weather.radar.ConditionsInteractor
import com.obdaro.android.mln.weather.radar.RadarProvider
import com.obdaro.android.mln.weather.radar.barons.BaronsLayer
import com.obdaro.android.mln.weather.radar.barons.BaronsMapManager
import com.obdaro.android.mln.weather.radar.barons.WeatherStateInteractor
import com.obdaro.android.mln.weather.radar.conditions.GoogleMapMarkerManager
import com.obdaro.android.mln.weather.radar.conditions.RadarConditionsView
import com.obdaro.android.mln.weather.radar.conditions.RadarConditionsViewHolder
import com.obdaro.android.mln.weather.radar.conditions.WeatherConditionsPresenter
import com.obdaro.android.mln.weather.radar.settings.MapLayerPreferenceFragment
import com.obdaro.android.mln.weather.radar.settings.MapSettingsPreferenceFragment
import com.obdaro.android.mln.weather.radar.settings.MapType
import com.obdaro.android.mln.weather.radar.settings.RadarSettings
import com.obdaro.android.tools.view.ScaleVisibilityAnimator
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.category.view.fragment.SubcategoryBaseFragment
import com.obdaro.android.ui.utils.CustomColorManager
import com.obdaro.android.ui.weather.view.activities.ChannelSelectionActivity
import com.obdaro.mlndata.content.SubcategoryType
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.floatingactionbutton.FloatingActionButton

import timber.log.Timber

/**
 * Finds a child view of type [T] or fails with a message naming the id and the expected type.
 */
private inline fun <reified T : View> View.findByIdOrDie(id: Int): T =
    findViewById<View>(id) as? T
        ?: throw IllegalStateException(
            "Unable to find view with id ${resources.getResourceEntryName(id)} and type ${T::class.java.simpleName}"
        )

/**
 * Acts as the presenter's View and as the listener for the conditions widget, both picker dialogs
 * and map long clicks, so every callback arrives here and is passed to a presenter or the map
 * manager.
 */
class BaronsRadarFragment :
    SubcategoryBaseFragment(),
    RadarConditionsView.ConditionsListener,
    MapLayerPreferenceFragment.OnLayerChangeListener,
    MapSettingsPreferenceFragment.OnMapSettingsChangedListener,
    BaronsLayerPresenter.View,
    WeatherMap.OnWeatherMapLongClickListener {

    // All lateinit view fields are assigned in onCreateView, so touching them before that throws
    // UninitializedPropertyAccessException.
    private lateinit var animationButton: FloatingActionButton
    private lateinit var layerSelectButton: FloatingActionButton
    private lateinit var animationProgressBar: ProgressBar
    private lateinit var mapView: WeatherMapView
    private lateinit var conditionsViewHolder: RadarConditionsViewHolder
    private lateinit var progressVisibilityAnimator: ScaleVisibilityAnimator

    private lateinit var mapManager: BaronsMapManager
    private lateinit var presenter: BaronsLayerPresenter
    // Stays null when the fragment is locked to a channel; every use goes through ?. except the
    // long-click handler, which fails on purpose.
    private var conditionsPresenter: WeatherConditionsPresenter? = null
    // Holds the most recently shown picker of either kind, so one open picker blocks opening the
    // other.
    private var pendingDialog: DialogFragment? = null
    // Set when a screen is launched and cleared in onPause, so taps that arrive before the new
    // screen covers this one cannot launch it twice.
    private var hasPendingActivityLaunch = false

    override fun getSubcatType(): SubcategoryType = SubcategoryType.RADAR

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed for onCreateOptionsMenu to run and add the settings item.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_barons_weather, container, false)

        val ctx = requireContext()
        val primaryColor = ContextCompat.getColor(ctx, R.color.colorPrimary)
        val colorFilter = CustomColorManager.tintFilter(primaryColor)

        animationButton = view.findByIdOrDie<FloatingActionButton>(R.id.action_button).apply {
            supportImageTintList = ColorStateList.valueOf(primaryColor)
            rippleColor = primaryColor
        }
        layerSelectButton = view.findByIdOrDie<FloatingActionButton>(R.id.layer_button).apply {
            setColorFilter(CustomColorManager.tintFilter(primaryColor))
            rippleColor = primaryColor
        }
        animationProgressBar = view.findByIdOrDie<ProgressBar>(R.id.animation_progress).apply {
            progressDrawable.colorFilter = colorFilter
        }
        progressVisibilityAnimator = ScaleVisibilityAnimator(animationProgressBar)

        mapView = view.findByIdOrDie(R.id.radar_view)
        // On first creation there is no saved bundle, so the map gets null; later it gets the
        // nested bundle written by onSaveInstanceState.
        mapView.onCreate(savedInstanceState?.getBundle(SS_MAP_SAVED_STATE))

        // The Google MapView is found inside the weather map view to feed the marker manager,
        // while the conditions widget is found on the fragment's root view.
        conditionsViewHolder = mapView.findByIdOrDie<MapView>(R.id.wm_WeatherMapView_GoogleMapView).run {
            RadarConditionsViewHolder(view.findByIdOrDie(R.id.conditions_widget), GoogleMapMarkerManager(this))
        }

        // Built last because it needs both the map view and the progress bar created above.
        mapManager = BaronsMapManager(mapView, animationProgressBar)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Null when newInstance was called without a channel id, which selects the unlocked mode
        // below.
        val lockedChannelId = arguments?.getString(ARGS_LOCKED_CHANNEL_ID)

        val weatherModule = ModuleManager.getWeatherModule()
        val weatherChannelManager = ModuleManager.getPushModule().pushManager.weatherManager

        // Any provider other than the Barons variant stops creation with an exception.
        val provider = weatherModule.radarProvider as? RadarProvider.Barons
            ?: throw IllegalStateException("Unable to create Barons Radar Fragment without a Barons Radar Provider")

        val productConfig = provider.productConfig
        val settings = RadarSettings.Preferences.from(requireContext(), RadarProvider.ProviderName.BARON)
        val weatherInteractor = WeatherStateInteractor.Impl(weatherModule.state, weatherChannelManager)

        presenter = BaronsLayerPresenter(
            productConfig,
            settings,
            weatherInteractor,
            lockedChannelId
        )

        // Only the unlocked mode gets a conditions presenter and a visible widget; in locked mode
        // conditionsPresenter stays null.
        if (lockedChannelId == null) {
            Timber.i("enabling current conditions because we are not locking the location")
            val conditionsInteractor = ConditionsInteractor.Impl(weatherModule.discovery, weatherModule.service)
            conditionsPresenter = WeatherConditionsPresenter(conditionsInteractor, weatherModule.state)

            conditionsViewHolder.isShowing = true
        } else {
            Timber.i("disabling current conditions and marker because the location is locked")
            conditionsViewHolder.isShowing = false
        }

        // Must run after isShowing is set above, because setListeningToViews reads it to decide
        // whether to wire the long-click and widget listeners.
        setListeningToViews(true)
    }

    override fun onStart() {
        super.onStart()
        // Pairs with detach in onStop, so presenters only push updates while the fragment is
        // started.
        presenter.attach(this)
        conditionsPresenter?.attach(conditionsViewHolder)
    }

    override fun onResume() {
        super.onResume()
        // Resume goes to both the manager's map extension and the map view; onPause, onDestroy and
        // onLowMemory mirror this.
        mapManager.mapExt.onResume()
        mapView.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val bundle = Bundle()
        // Map state goes into its own nested bundle under SS_MAP_SAVED_STATE, which onCreateView
        // reads back.
        mapView.onSaveInstanceState(bundle)
        outState.putBundle(SS_MAP_SAVED_STATE, bundle)
    }

    override fun onPause() {
        super.onPause()
        mapManager.mapExt.onPause()
        mapView.onPause()
        // Clearing here re-enables launches once the user returns, since a started screen pauses
        // this fragment.
        hasPendingActivityLaunch = false
    }

    override fun onStop() {
        super.onStop()
        presenter.detach()
        conditionsPresenter?.detach()
    }

    override fun onDestroy() {
        super.onDestroy()
        mapManager.mapExt.onDestroy()
        mapView.onDestroy()
        // Removes listeners that capture this fragment and its presenter before the conditions
        // holder is torn down.
        setListeningToViews(false)
        conditionsViewHolder.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only the channel-select request whose result code equals the
        // channel_selection_activity_channel_selected id recenters the map; cancels and other
        // results are ignored.
        when {
            requestCode == REQ_CODE_CHANNEL_SELECT &&
                    resultCode == R.id.channel_selection_activity_channel_selected -> {
                Timber.i("forcing channel update because a channel was selected")
                presenter.requestMapCenterUpdate()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // With no attached context no item is added.
        context?.let {
            val settingsItemDrawable = ContextCompat.getDrawable(it, R.drawable.ic_settings)?.apply {
                colorFilter = CustomColorManager.tintFilter(ContextCompat.getColor(it, R.color.white))
            }

            // The item id added here is the one matched in onOptionsItemSelected.
            menu.add(Menu.NONE, R.id.weather_radar_settings, Menu.NONE, R.string.weather_fragment_radar_settings)
                .setIcon(settingsItemDrawable)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when (item.itemId) {
            R.id.weather_radar_settings -> {
                presenter.configureMap()
                // Returns false after asking the presenter, so the selection is not reported as
                // consumed.
                false
            }
            else -> super.onOptionsItemSelected(item)
        }

    override fun setMapCenter(center: LatLng) {
        // Centers at a fixed zoom of 7 on each update.
        mapManager.setViewport(center, 7f)
        // Passes false here, while a long click passes true for the same call.
        conditionsPresenter?.setLocation(center, false)
    }

    override fun setPrimaryLayer(primary: BaronsLayer) {
        mapManager.primaryLayer = primary
    }

    override fun setSecondaryLayers(secondary: Set<BaronsLayer>) {
        mapManager.secondaryLayers = secondary
    }

    override fun setAnimating(isAnimating: Boolean) {
        if (isAnimating) {
            // The progress bar is shown or hidden through the scale animator, the icon is swapped,
            // and only then is the map manager told.
            progressVisibilityAnimator.visibility = View.VISIBLE
            animationButton.setImageResource(R.drawable.icon_radar_pause)
        } else {
            progressVisibilityAnimator.visibility = View.GONE
            animationButton.setImageResource(R.drawable.icon_radar_play)
        }
        mapManager.isAnimating = isAnimating
    }

    override fun setOpacity(alpha: Float) {
        mapManager.opacity = alpha
    }

    override fun setMapType(mapType: MapType) {
        mapManager.mapType = mapType
    }

    override fun openLocationSelect() {
        // Blocks a second channel-selection launch until onPause clears the flag.
        if (!hasPendingActivityLaunch) {
            context?.let {
                val intent = ChannelSelectionActivity.newIntent(it)
                startActivityForResult(intent, REQ_CODE_CHANNEL_SELECT)
                hasPendingActivityLaunch = true
            }
        }
    }

    override fun openLayerSelection(layerSelect: BaronsLayerPresenter.LayerSelectionData) {
        // Only a dialog that is already added blocks a new one, even before it becomes visible.
        // A dismissed one is replaced.
        if (pendingDialog?.isAdded == true) {
            Timber.i("ignoring request to open layer selection while another request is already in progress")
        } else {
            // Only label and code are copied into the dialog's layer type; the presenter's layer
            // objects never reach the dialog.
            val primaries = layerSelect.primaryLayers.map {
                MapLayerPreferenceFragment.Layer(
                    it.label,
                    it.code
                )
            }

            // Each secondary entry is destructured as (isChecked, layer); a null list becomes an
            // empty set, so the dialog always gets a set.
            val secondaries = layerSelect.secondaries?.map { (isChecked, layer) ->
                MapLayerPreferenceFragment.SelectableLayer(
                    layer.label,
                    layer.code,
                    isChecked
                )
            }?.toSet() ?: emptySet()

            pendingDialog = MapLayerPreferenceFragment.bottomDialog(
                layerSelect.primaryIndex,
                primaries
            ) {
                // The height is set only while a context is attached; otherwise the builder keeps
                // its own value.
                this@BaronsRadarFragment.context?.let {
                    heightPx = it.resources.getDimension(R.dimen.map_layer_selector_height).toInt()
                }

                secondaryLayers = secondaries
            }.build().also {
                // Shown on the child fragment manager, which is where the dialog's change
                // callbacks are expected to find this fragment as listener.
                it.show(childFragmentManager, MAP_LAYER_PICKER_TAG)
            }
        }
    }

    override fun openMapSettings(mapType: MapType, opacity: Float) {
        // Uses the same guard as layer selection. Both dialogs share pendingDialog, so either one
        // blocks the other while added.
        if (pendingDialog?.isAdded == true) {
            Timber.i("ignoring request to open map settings while another request is already in progress")
        } else {
            pendingDialog = MapSettingsPreferenceFragment.bottomDialog(mapType, opacity).build().also {
                it.show(childFragmentManager, MAP_SETTINGS_PICKER_TAG)
            }
        }
    }

    // Calling with true wires buttons, map callbacks and, if shown, the conditions widget; false
    // clears all of them, including ones that were never set.
    private fun setListeningToViews(listening: Boolean) {
        Timber.d("Setting view listeners to enable=%s", listening)
        if (listening) {
            animationButton.setOnClickListener { presenter.toggleAnimation() }
            layerSelectButton.setOnClickListener { presenter.selectLayers() }
            // Long click is wired only when conditions show, which matches onWeatherMapLongClick
            // failing without a conditions presenter.
            if (conditionsViewHolder.isShowing) {
                conditionsViewHolder.listener = this
                mapManager.setOnLongClickListener(this)
            }
            // Only a change to not animating is passed on, so the presenter learns when the map
            // stops on its own; starts are not sent back.
            mapManager.onAnimationChangedListener = { animating ->
                if (!animating) {
                    presenter.stopAnimation()
                }
            }
        } else {
            animationButton.setOnClickListener(null)
            layerSelectButton.setOnClickListener(null)
            conditionsViewHolder.listener = null
            mapManager.setOnLongClickListener(null)
            mapManager.onAnimationChangedListener = null
        }
    }

    // error throws IllegalStateException if a long click arrives with no conditions presenter;
    // otherwise the map vibrates and the conditions move to the pressed point.
    override fun onWeatherMapLongClick(location: LatLng) {
        conditionsPresenter?.run {
            mapView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            setLocation(location, true)
        } ?: error("OnWeatherMapLongClick was listening for interactions when we didn't have a presenter configured")
    }

    override fun onSelectLocationClick() {
        presenter.selectLocation()
    }

    override fun onConditionsClick() {
        // Shares the launch flag with openLocationSelect, so either launch blocks the other until
        // onPause.
        if (!hasPendingActivityLaunch) {
            conditionsPresenter?.openCurrentConditions()
            hasPendingActivityLaunch = true
        }
    }

    // Both map-settings callbacks ignore the fragment argument and pass only the new value to the
    // presenter.
    override fun onMapTypeChanged(fragment: MapSettingsPreferenceFragment, mapType: MapType) {
        presenter.setMapType(mapType)
    }

    override fun onOpacityChanged(fragment: MapSettingsPreferenceFragment, opacity: Float) {
        presenter.setOpacity(opacity)
    }

    override fun onPrimaryLayerChanged(
        preferenceFragment: MapLayerPreferenceFragment,
        selectedPrimary: MapLayerPreferenceFragment.Layer
    ) {
        presenter.setPrimary(selectedPrimary.code)
    }

    override fun onSecondaryLayerChanged(
        preferenceFragment: MapLayerPreferenceFragment,
        selectedSecondaryLayers: Set<MapLayerPreferenceFragment.SelectableLayer>
    ) {
        // The full current selection is sent as a list of codes, not just the layer that changed.
        presenter.setSecondaryLayers(selectedSecondaryLayers.map { it.code })
    }

    companion object {
        /**
         * Argument key written by newInstance and read in onActivityCreated.
         */
        private const val ARGS_LOCKED_CHANNEL_ID = "ARGS_KEY_LOCKED_LOCATION"
        private const val SS_MAP_SAVED_STATE = "SS_MAP_SAVED_STATE"
        /**
         * Request code checked in onActivityResult to spot the channel-selection result.
         */
        private const val REQ_CODE_CHANNEL_SELECT = 1
        private const val MAP_LAYER_PICKER_TAG = "MAP_LAYER_PICKER_TAG"
        private const val MAP_SETTINGS_PICKER_TAG = "MAP_SETTINGS_PICKER_TAG"

        /**
         * Creates a new instance of this Fragment
         * @param channelId the channel to lock to. If null, the location is not locked and
         *                  current conditions are shown.
         */
        @JvmStatic
        fun newInstance(channelId: String? = null) =
            BaronsRadarFragment().apply {
                // An arguments bundle is always attached; with a null channelId it stays empty, so
                // onActivityCreated reads null and enables conditions.
                arguments = Bundle().also {
                    if (channelId != null) {
                        it.putString(ARGS_LOCKED_CHANNEL_ID, channelId)
                    }
                }
            }
    }
}
