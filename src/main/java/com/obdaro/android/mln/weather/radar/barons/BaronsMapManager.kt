/*
 * Connects a WeatherMapView to the Barons SDK wrapper and exposes map settings through the
 * MapController properties. Each property is delegated, through one of two PropertyGate instances,
 * to the matching property of a WeatherMapExtController. Camera and map type go through the gate
 * opened in onWeatherMapReady, while the layers, legend, animation and opacity go through the gate
 * opened in onWeatherMapLoaded. After loading, timeline and product-instance callbacks drive the
 * progress bar and the animation listener, and they re-request animation when it was asked for but
 * is not playing.
 */
package com.obdaro.android.mln.weather.radar.barons

import android.widget.ProgressBar
import com.baronservices.velocityweather.Core.ProductInstance
import com.baronservices.velocityweather.Map.Layer
import com.baronservices.velocityweather.Map.WeatherMap.AnimationLoadingProgressListener
import com.baronservices.velocityweather.Map.WeatherMap.OnCreateWeatherMapListener
import com.baronservices.velocityweather.Map.WeatherMap.OnWeatherMapDelegate
import com.baronservices.velocityweather.Map.WeatherMap.OnWeatherMapLongClickListener
import com.baronservices.velocityweather.Map.WeatherMap.OnWeatherMapProductInstancesListener
import com.baronservices.velocityweather.Map.WeatherMapExt
import com.baronservices.velocityweather.Map.WeatherMapView
import com.obdaro.android.mln.weather.radar.settings.MapType
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.ixrotor.android.mln.kotlin.extensions.PropertyGate
import timber.log.Timber

class BaronsMapManager(
    mapView: WeatherMapView,
    val animationProgress: ProgressBar
) : MapController, OnCreateWeatherMapListener, OnWeatherMapDelegate,
    AnimationLoadingProgressListener, OnWeatherMapProductInstancesListener {
    val mapExt = WeatherMapExt(mapView, mapView.context, this)

    private val controller = WeatherMapExtController(mapExt, this)
    private val onLoadGate = PropertyGate()
    private val onReadyGate = PropertyGate()

    override var isLegendShowing by onLoadGate.wrap(false, controller::isLegendShowing)
    override var isAnimating by onLoadGate.wrap(false, controller::isAnimating)
    override var mapType by onReadyGate.wrap(MapType.STANDARD, controller::mapType)
    override var primaryLayer by onLoadGate.wrap(BaronsLayer.NoLayer, controller::primaryLayer)
    override var secondaryLayers by onLoadGate.wrap(emptySet(), controller::secondaryLayers)
    override var camera by onReadyGate.wrap(
        CameraPosition.fromLatLngZoom(LatLng(0.0, 0.0), 1f), controller::camera
    )
    override var opacity by onLoadGate.wrap(0.66f, controller::opacity)

    var onAnimationChangedListener: ((Boolean) -> Unit)? = null

    val isMapLoaded get() = mapExt.isLoaded
    /**
     * Last playing state reported by the timeline, so the listener fires only on changes and
     * onProductInstancesUpdate can tell a requested animation from a running one.
     */
    private var lastStateIsPlaying = false

    fun setViewport(target: LatLng, zoom: Float) {
        camera = CameraPosition.fromLatLngZoom(target, zoom)
    }

    fun setOnLongClickListener(listener: OnWeatherMapLongClickListener?) {
        mapExt.setOnWeatherMapLongClickListener(listener)
    }

    override fun onWeatherMapReady() {
        Timber.i("Barons weather map is now ready - $this")
        mapExt.setRefreshPeriod(5)
        onReadyGate.open()
    }

    /**
     * On a load error this returns before registering the delegate and instance listener and
     * before opening onLoadGate, so none of the timeline or instance callbacks below are hooked up
     * for this map.
     */
    override fun onWeatherMapLoaded(throwable: Throwable?) {
        if (throwable != null) {
            Timber.e(throwable, "Barons weather map failed to load")
            return
        }
        Timber.i("Barons weather map is now loaded")

        mapExt.setOnWeatherMapDelegate(this)
        mapExt.setOnWeatherMapProductInstancesListener(this)

        onLoadGate.open()
    }

    override fun onProductInstancesUpdate(layer: Layer, instances: List<ProductInstance>) {
        // isAnimating reads back the requested state; assigning true again sends it through the
        // gated property to the controller each time new instances arrive while the timeline
        // reports not playing.
        if (isAnimating && !lastStateIsPlaying) {
            // try to restart the animation
            isAnimating = true
        }
    }

    /**
     * Loading progress goes to the secondary progress, while onTimelineStateChanged sets the main
     * progress, so one bar shows both.
     */
    override fun onProgressChanged(progress: Int) {
        animationProgress.secondaryProgress = progress
    }

    override fun onTimelineStateChanged(state: Int, instance: ProductInstance, progress: Int) {
        // timeline states 0 and 1 count as playing
        val isPlaying = state == 0 || state == 1
        if (isPlaying) animationProgress.progress = progress
        // For example, states 0, 1, 1 give a single call with true; a later state such as 2 gives
        // one call with false and stops main progress updates.
        if (isPlaying != lastStateIsPlaying) {
            lastStateIsPlaying = isPlaying
            onAnimationChangedListener?.invoke(isPlaying)
        }
    }
}
