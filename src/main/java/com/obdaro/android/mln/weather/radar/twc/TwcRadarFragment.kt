/*
 * Hosts a weather radar map from the WSI map SDK and connects it to a per-fragment view model and
 * an activity-scoped settings model. onCreateView sets the API key, inflates the map with its
 * controls hidden and resets the ready flag. onMapReady sets the flag, and onReadyChanged then
 * shows the controls, installs the map delegate, attaches the conditions presenter and publishes
 * layer and overlay names. The map type, layer and overlay settings are observed through gate with
 * that ready flag. Animation, looping and progress values from the view model set the map's raster
 * display mode, the play icon, the progress bar and the legend. Lifecycle callbacks are forwarded
 * to the map view, and the fragment listens on the map's event bus only between onStart and
 * onStop.
 */
package com.obdaro.android.mln.weather.radar.twc

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.distinctUntilChanged
import androidx.transition.Slide
import androidx.transition.TransitionManager
import com.obdaro.android.data.weather.CurrentWeatherState
import com.obdaro.android.mln.R
import com.obdaro.android.mln.databinding.FragmentTwcRadarBinding
import com.obdaro.android.mln.weather.radar.ConditionsInteractor
import com.obdaro.android.mln.weather.radar.conditions.RadarConditionsView
import com.obdaro.android.mln.weather.radar.conditions.RadarConditionsViewHolder
import com.obdaro.android.mln.weather.radar.conditions.WeatherConditionsPresenter
import com.obdaro.android.tools.view.ScaleVisibilityAnimator
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.utils.CustomColorManager
import com.obdaro.android.ui.weather.view.activities.ChannelSelectionActivity
import com.obdaro.mlndata.weather.service.WeatherService
import com.google.android.gms.maps.model.LatLng
import com.ixrotor.android.mln.kotlin.extensions.lifecycle.gate
import com.weather.pangea.event.MapLongTouchEvent
import com.wsi.mapsdk.drawOverlays.WSIStylerMeta
import com.wsi.mapsdk.map.WSIMap
import com.wsi.mapsdk.map.WSIMapRasterLayerDataDisplayMode
import com.wsi.mapsdk.map.WSIMapRasterLayerTimeDisplayMode
import com.wsi.mapsdk.map.WSIMapSelectMode
import com.wsi.mapsdk.map.WSIMapType
import com.wsi.mapsdk.map.WSIMapView
import com.wsi.mapsdk.utils.WCameraPosition
import com.wsi.mapsdk.utils.WLatLng
import java.text.SimpleDateFormat
import java.util.Locale
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber

class TwcRadarFragment : Fragment(), RadarConditionsView.ConditionsListener {

  /**
   * Both getters read through binding, so they return null before onCreateView and after
   * onDestroyView; callers must handle that.
   */
  private val mapView: WSIMapView?
    get() = binding?.mapView

  private val wsiMap: WSIMap?
    get() = binding?.mapView?.wsiMap

  /**
   * Set in onCreateView and cleared in onDestroyView. Observers and listeners use safe calls on it
   * because they can run while it is null.
   */
  private var binding: FragmentTwcRadarBinding? = null

  private val viewModel: TwcRadarViewModel by viewModels()
  /**
   * Scoped to the activity, so its values persist when this fragment's view is recreated and can
   * be shared with other fragments of that activity.
   */
  private val settingsModel: TwcRadarSettingsViewModel by activityViewModels()

  private var conditionsPresenter: WeatherConditionsPresenter? = null
  private var conditionsViewHolder: RadarConditionsViewHolder? = null

  private var progressVisibilityAnimator: ScaleVisibilityAnimator? = null

  /**
   * Fixed to Locale.US: abbreviated weekday, 12-hour time with AM/PM, and the time zone.
   */
  private val timeStampFormat = SimpleDateFormat("EEE hh:mm a zz", Locale.US)

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val context = inflater.context

    // viewModel outlives the view. Resetting the flag makes a recreated view wait for its own
    // onMapReady instead of using a true value left over from the previous map.
    viewModel.setReady(false)
    // A missing key throws. newInstance always stores one.
    val key = requireArguments().getString(ARG_API_KEY)
      ?: throw IllegalStateException("Must specify an api key")
    // The key and SDK init both run before the binding inflates the map view below.
    WSIMapView.setApiKey(context, key)
    WSIMapView.initBeforeCreate(context)

    val binding = FragmentTwcRadarBinding.inflate(inflater, container, false).also {
      // The map view needs onCreate with the saved state. The later lifecycle overrides forward
      // the remaining callbacks to it.
      it.mapView.onCreate(savedInstanceState)
      it.mapView.setOnMapReadyCallback(::onMapReady)

      progressVisibilityAnimator = ScaleVisibilityAnimator(view = it.controls.animationProgress)
      // The marker manager is tied to this map view. The fragment is the listener, so
      // onSelectLocationClick and onConditionsClick arrive here.
      conditionsViewHolder = RadarConditionsViewHolder(
        conditionsView = it.controls.conditionsWidget,
        mapMarkerManager = TwcMapMarkerManager(it.mapView)
      ).apply { listener = this@TwcRadarFragment }

      // The controls stay hidden until onReadyChanged receives true.
      it.controls.root.visibility = View.GONE
    }.also { this.binding = it }

    return binding.root
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)

    viewModel.isReady.observe(viewLifecycleOwner, ::onReadyChanged)
    viewModel.location.observe(viewLifecycleOwner, ::onLocationChanged)
    viewModel.units.observe(viewLifecycleOwner, ::onUnitsChanged)
    // distinctUntilChanged stops a repeated PLAYING or PAUSED value from calling setLooping again,
    // which would reset the tiles time each time.
    viewModel.animationState.distinctUntilChanged().observe(viewLifecycleOwner, ::onAnimationStateChanged)
    viewModel.isLooping.distinctUntilChanged().observe(viewLifecycleOwner, ::onLoopingChanged)
    viewModel.loopProgress.observe(viewLifecycleOwner, ::onLoopProgressChanged)

    // Everything that observes the settings model should require that the map is ready
    val ready = viewModel.isReady
    ready.gate(settingsModel.mapType).observe(viewLifecycleOwner, ::onMapTypeChanged)
    ready.gate(settingsModel.layer).observe(viewLifecycleOwner, ::onLayerChanged)
    ready.gate(settingsModel.overlays).observe(viewLifecycleOwner, ::onOverlaysChanged)

    // Presenter, manager, override and weather state are only set up after app loading completes.
    // Otherwise conditionsPresenter stays null and every call made through it does nothing.
    if (AppStateManager.isLoadingComplete()) {
      val weatherModule = ModuleManager.getWeatherModule()
      // The cast throws if the module state is not a CurrentWeatherState.
      val checked = weatherModule.state as CurrentWeatherState
      val manager = ModuleManager.getPushModule().pushManager.weatherManager
      val themeColor = ContextCompat.getColor(requireContext(), R.color.colorPrimary)

      binding?.controls?.let { radarBinding ->
        radarBinding.actionButton.run {
          supportImageTintList = ColorStateList.valueOf(themeColor)
          rippleColor = themeColor
        }

        radarBinding.layerButton.run {
          supportImageTintList = ColorStateList.valueOf(themeColor)
          rippleColor = themeColor
        }

        radarBinding.animationProgress.progressDrawable.colorFilter = CustomColorManager.tintFilter(themeColor)
      }

      val interactor = ConditionsInteractor.Impl(weatherModule.discovery, weatherModule.service)
      conditionsPresenter = WeatherConditionsPresenter(interactor, checked)
      // Throws if the push module has no weather manager.
      viewModel.setManager(manager!!)
      // The channel id may be null, because newInstance accepts null.
      viewModel.setOverride(arguments?.getString(ARG_CHANNEL_ID))
      viewModel.setWeatherState(checked)
    }

    // The conditions widget is hidden while the view model reports locked, and shown otherwise.
    viewModel.isLocked.observe(viewLifecycleOwner, Observer {
      conditionsViewHolder?.isShowing = !it
    })
  }

  override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
    super.onCreateOptionsMenu(menu, inflater)

    // The settings item is only added when a context exists. The menu itself only appears after
    // onReadyChanged calls setHasOptionsMenu(true).
    context?.let { ctx ->
      val icon = ContextCompat.getDrawable(ctx, R.drawable.ic_settings)
      icon?.colorFilter = CustomColorManager.tintFilter(ContextCompat.getColor(ctx, R.color.white))

      menu.add(0, R.id.weather_radar_settings, 0, R.string.weather_fragment_radar_settings)
        .setIcon(icon)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return when {
      super.onOptionsItemSelected(item) -> true
      item.itemId == R.id.weather_radar_settings -> {
        // Opens the settings dialog on the child fragment manager with tag SETTINGS. onStart opens
        // the layers variant the same way.
        TwcRadarSettingsFragment.forSettings().build().show(childFragmentManager, "SETTINGS")
        true
      }
      else -> false
    }
  }

  private fun onReadyChanged(isReady: Boolean) {
    Timber.i("Map reports ready = $isReady (activity = ${activity != null})")
    // The options menu exists only while the map is ready.
    setHasOptionsMenu(isReady)
    val binding = binding ?: return

    if (isReady) {
      binding.controls.root.visibility = View.VISIBLE
      // The delegate wraps the view model. onDestroyView clears it before the map is destroyed.
      wsiMap?.setDelegate(TwcMapDelegate(viewModel))
      conditionsViewHolder?.let {
        conditionsPresenter?.attach(it)
      }

      val availableLayers = binding.mapView.wsiMap.availableRasterLayers
      // onLayerChanged later looks up a raster layer by one of these names.
      settingsModel.setAvailableLayers(availableLayers.map { it.name })

      val availableOverlays = binding.mapView.wsiMap.allGeoOverlays
      settingsModel.setAvailableOverlays(availableOverlays.map { it.name })
    }
  }

  private fun onLocationChanged(location: TwcRadarViewModel.Location) {
    // Only locations from the weather state move the camera. Other locations update the conditions
    // but leave the view where it is.
    if (location.fromState) {
      Timber.d("Setting camera to %s", location)
      val cameraPosition = WCameraPosition.newLatLngZoom(WLatLng(location.latitude, location.longitude), DEFAULT_LOCATION_ZOOM)
      wsiMap?.moveCamera(cameraPosition)
    }

    // The second argument is true exactly when the location did not come from the weather state.
    conditionsPresenter?.setLocation(LatLng(location.latitude, location.longitude), !location.fromState)
  }

  private fun onUnitsChanged(units: WeatherService.Units) {
    // The static unit flag is also read by updateLegend when it picks the legend name.
    WSIStylerMeta.englishUnits = units == WeatherService.Units.IMPERIAL
    // reloadLayer reapplies the current layer and then refreshes the legend for the new units.
    mapView?.let(::reloadLayer)
    conditionsPresenter?.refreshUnits()
  }

  private fun onAnimationStateChanged(state: TwcRadarViewModel.AnimationState) {
    Timber.d("Animation state is now $state")
    // PAUSED and PLAYING reconfigure the map and set the matching icon. LOADING only changes the
    // icon.
    val icon = when (state) {
      TwcRadarViewModel.AnimationState.PAUSED -> {
        mapView?.let {
          setLooping(it, false)
        }

        R.drawable.icon_radar_play
      }
      TwcRadarViewModel.AnimationState.PLAYING -> {
        mapView?.let {
          setLooping(it, true)
        }

        R.drawable.icon_radar_pause
      }
      TwcRadarViewModel.AnimationState.LOADING -> R.drawable.hourglass_empty_white_24
    }

    binding?.controls?.actionButton?.setImageResource(icon)
  }

  private fun onLoopingChanged(isLooping: Boolean) {
    // When looping stops, the tiles jump back to the frame at or before the current time.
    if (!isLooping) {
      // Reset to the latest weather tiles
      wsiMap?.setActiveRasterLayerTilesTime(System.currentTimeMillis(), WSIMapSelectMode.FLOOR)
    }

    // The progress bar is visible only while looping.
    progressVisibilityAnimator?.visibility = if (isLooping) View.VISIBLE else View.GONE
    binding?.let(::updateLegend)
  }

  private fun onLoopProgressChanged(progress: TwcRadarViewModel.LoopProgress) {
    binding?.run {
      // A null frame time shows "--:--".
      timestamp.text = progress.frameMillis?.let(timeStampFormat::format) ?: "--:--"

      controls.animationProgress.run {
        // secondaryProgress is set to max, so the secondary track always fills the bar behind the
        // current frame.
        max = progress.totalFrames
        secondaryProgress = progress.totalFrames
        this.progress = progress.frame
      }
    }
  }

  private fun onMapTypeChanged(mapType: RadarMapTypes) {
    Timber.d("Setting map type to %s", mapType)

    // The array order must stay LIGHT, DARK, SATELLITE_LIGHT, SATELLITE_DARK. For example,
    // SATELLITE in dark mode gives 1 + 2 = 3, which is SATELLITE_DARK. Any other type in light
    // mode gives 0, which is LIGHT.
    val isDark = if (CustomColorManager.isDarkMode(requireContext())) 1 else 0
    val types = arrayOf(
      WSIMapType.LIGHT,
      WSIMapType.DARK,
      WSIMapType.SATELLITE_LIGHT,
      WSIMapType.SATELLITE_DARK
    )
    val index = if (mapType == RadarMapTypes.SATELLITE) isDark + 2 else isDark
    wsiMap?.mapType = types[index]
  }

  private fun onLayerChanged(layer: TwcRadarSettingsViewModel.Layer) {
    // Both checks throw IllegalStateException when the map or view is null.
    val map = checkNotNull(wsiMap) { "Attempting to set active layer without a configured map" }
    val view = checkNotNull(mapView) { "Attempting to set active layer without a configured map" }

    // The layer is only swapped when the name changes, so changing opacity alone keeps the current
    // tiles and time.
    if (layer.name != map.activeRasterLayer?.name) {
      // only alter the map layer if it's different
      Timber.i("Updating layer to ${layer.name}")
      // first throws if no available layer has this name.
      val tilesLayer = map.availableRasterLayers.first { it.name == layer.name }
      map.setActiveRasterLayer(tilesLayer, view)
      map.setActiveRasterLayerTilesTime(System.currentTimeMillis(), WSIMapSelectMode.FLOOR)
    }

    // Opacity is converted to a transparency percentage. For example, 0.75 gives 25 and 1.0 gives
    // 0. Fractions are truncated, so 0.333 gives 66.
    val transparency = (100 * (1 - layer.opacity)).toInt()
    Timber.i("Setting layer transparency to $transparency")
    map.activeRasterLayer?.let { map.setActiveRasterLayerTransparency(it, transparency) }

    binding?.let(::updateLegend)
  }

  private fun onOverlaysChanged(active: Set<String>) {
    val view = mapView ?: return
    val map = wsiMap ?: return

    // The set is the complete desired state: every overlay the map knows is switched on or off,
    // and names in the set that the map does not know are ignored.
    map.allGeoOverlays.forEach { overlay ->
      if (active.contains(overlay.name)) {
        overlay.turnOnOverlay(view)
      } else {
        overlay.turnOffOverlay(view)
      }
    }
  }

  override fun onStart() {
    super.onStart()
    mapView?.onStart()
    // Registration delivers MapLongTouchEvent to onMapLongTouch. onStop unregisters.
    wsiMap?.let { it.eventBus?.register(this) }

    // The click listeners exist only between onStart and onStop, where they are removed.
    binding?.controls?.actionButton?.setOnClickListener { viewModel.togglePlay() }
    binding?.controls?.layerButton?.setOnClickListener {
      TwcRadarSettingsFragment.forLayers().build().show(childFragmentManager, "LAYERS")
    }
  }

  override fun onResume() {
    super.onResume()
    mapView?.onResume()
  }

  override fun onPause() {
    super.onPause()
    mapView?.onPause()
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    mapView?.onSaveInstanceState(outState)
  }

  override fun onStop() {
    super.onStop()
    binding?.controls?.actionButton?.setOnClickListener(null)
    binding?.controls?.layerButton?.setOnClickListener(null)

    mapView?.onStop()
    wsiMap?.let { it.eventBus?.unregister(this) }
  }

  override fun onDestroyView() {
    super.onDestroyView()
    conditionsPresenter?.detach()
    conditionsPresenter = null
    conditionsViewHolder?.onDestroy()
    conditionsViewHolder = null
    // The delegate is cleared and the map destroyed before binding is nulled, because mapView and
    // wsiMap read through binding.
    wsiMap?.setDelegate(null)
    mapView?.onDestroy()
    binding = null
  }

  override fun onLowMemory() {
    super.onLowMemory()
    mapView?.onLowMemory()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)

    // Every result, whatever its request or result code, reloads the weather state once loading is
    // complete.
    when {
      AppStateManager.isLoadingComplete() -> {
        val current = ModuleManager
          .getWeatherModule()
          .state as CurrentWeatherState
        viewModel.setWeatherState(current)
      }
    }
  }

  private fun onMapReady(mapView: WSIMapView) {
    // The view model is only marked ready when the view is ready and the SDK is authorized.
    // Otherwise the call is logged and ready stays false.
    if (mapView.isReady && WSIMapView.isAuthorized()) {
      Timber.w("Map view onMapReady was called")
      viewModel.setReady(true)
    } else {
      Timber.w("Ready called before ready mapView.ready = ${mapView.isReady}, authorized = ${WSIMapView.isAuthorized()} ")
    }
  }

  /**
   * Called through the map's event bus while registered. A long press sets that point as the view
   * model's location.
   */
  @Subscribe
  fun onMapLongTouch(event: MapLongTouchEvent) {
    event.centerLatLng.let {
      viewModel.setLocation(it.latitude, it.longitude)
    }
  }

  private fun reloadLayer(mapView: WSIMapView) {
    with(mapView.wsiMap) {
      // Setting the current active layer again makes the map reload it, for example so the new
      // units take effect.
      setActiveRasterLayer(activeRasterLayer, mapView)
    }

    binding?.let(::updateLegend)
  }

  private fun updateLegend(binding: FragmentTwcRadarBinding) {
    val resources = binding.mapView.resources
    val packageName = binding.mapView.context.packageName

    // The legend drawable is looked up by name. The result is null when there is no active layer
    // or the name is null or empty, and 0 when no drawable has that name.
    val legendId = binding.mapView.wsiMap.activeRasterLayer?.run {
      val legendName = getLegendName(binding.mapView.wsiMap.activeRasterLayerTimeDisplayMode, WSIStylerMeta.englishUnits)
      if (legendName.isNullOrEmpty()) null else resources.getIdentifier(legendName, "drawable", packageName)
    }

    val root = binding.root as ViewGroup
    // The legend slides in and out from the right over 120 ms.
    val transition = Slide(Gravity.RIGHT).apply {
      duration = 120
      interpolator = AccelerateDecelerateInterpolator()
    }

    TransitionManager.beginDelayedTransition(root, transition)

    // A null id and an id of 0 both hide the legend and its backing.
    if (legendId == null || legendId == 0) {
      binding.legendBacking.visibility = View.GONE
      binding.legend.visibility = View.GONE
    } else {
      binding.legend.setImageResource(legendId)
      binding.legend.visibility = View.VISIBLE
      binding.legendBacking.visibility = View.VISIBLE
    }
  }

  private fun setLooping(mapView: WSIMapView, isLooping: Boolean) {
    Timber.d("Setting map looping to $isLooping")
    // Every call resets the tiles to now (the floor frame), uses past-time mode and sets a frame
    // limit of 0. Only the data display mode differs between looping and static.
    mapView.wsiMap.setActiveRasterLayerTilesTime(System.currentTimeMillis(), WSIMapSelectMode.FLOOR)
    mapView.wsiMap.activeRasterLayerTimeDisplayMode = WSIMapRasterLayerTimeDisplayMode.PAST
    mapView.wsiMap.frameLimitForLooping = 0
    mapView.wsiMap.activeRasterLayerDataDisplayMode = when (isLooping) {
      true -> WSIMapRasterLayerDataDisplayMode.LOOPING
      false -> WSIMapRasterLayerDataDisplayMode.STATIC
    }
  }

  override fun onSelectLocationClick() {
    // Nothing starts when there is no context. Request code 1 is returned to onActivityResult.
    startActivityForResult(ChannelSelectionActivity.newIntent(context ?: return), 1)
  }

  override fun onConditionsClick() {
    conditionsPresenter?.openCurrentConditions()
  }

  companion object {

    /**
     * The zoom used when the camera moves to a location from the weather state.
     */
    private const val DEFAULT_LOCATION_ZOOM = 7.0

    private const val ARG_CHANNEL_ID = "TwcRadarFragment.ARG_CHANNEL_ID"
    private const val ARG_API_KEY = "TwcRadarFragment.ARG_API_KEY"

    @JvmStatic
    fun newInstance(apiKey: String, channelId: String?) = TwcRadarFragment().apply {
      arguments = Bundle().also {
        it.putString(ARG_API_KEY, apiKey)
        it.putString(ARG_CHANNEL_ID, channelId)
      }
    }
  }
}
