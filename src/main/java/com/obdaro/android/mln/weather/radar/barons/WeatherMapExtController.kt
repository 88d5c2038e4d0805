/*
 * Adapts a WeatherMapExt to the MapController interface by turning property writes into calls on
 * the map. Animation, the primary layer and the secondary layers are observable delegates whose
 * change handlers make the map calls. Legend, map type and camera read and write the map directly.
 * Opacity is kept in a local field so that it can be reapplied whenever a tile layer becomes the
 * primary layer.
 */
package com.obdaro.android.mln.weather.radar.barons

import com.baronservices.velocityweather.Map.WeatherMap
import com.baronservices.velocityweather.Map.WeatherMapExt
import com.obdaro.android.mln.weather.radar.settings.MapType
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.CameraPosition
import kotlin.properties.Delegates
import timber.log.Timber

/**
 * An implementation of a controller for WeatherMapExt.
 */
class WeatherMapExtController(val mapExt: WeatherMapExt,
                              val animationLoadingProgressListener: WeatherMap.AnimationLoadingProgressListener) : MapController {

    internal val savedRefreshPeriod = 5

    /**
     * The handler runs on every write, even when the value is unchanged, so writing true twice
     * starts the animation twice. Turning animation on sets the refresh period to 0, and turning
     * it off restores savedRefreshPeriod.
     */
    override var isAnimating: Boolean by Delegates.observable(false) { _, _, newValue ->
        Timber.d("Settings isAnimating to %B", newValue)
        if (newValue) {
            mapExt.setRefreshPeriod(0)
            mapExt.startAnimation(animationLoadingProgressListener)
        } else {
            mapExt.setRefreshPeriod(savedRefreshPeriod)
            mapExt.stopAnimation()
        }
    }

    /**
     * The old layer is taken off before the new one is added, and then the stored opacity is
     * reapplied, so a tile layer picks up the last value the user chose.
     */
    override var primaryLayer: BaronsLayer by Delegates.observable<BaronsLayer>(BaronsLayer.NoLayer) { _, oldValue, newValue ->
        Timber.d("Setting primary layer to %s", newValue.code)
        oldValue.removeLayer(mapExt)
        newValue.addLayer(mapExt)
        if (newValue is BaronsLayer.TileLayer) {
            opacity = currentOpacity
        }
    }
    /**
     * Only the difference is applied: old {A, B} and new {B, C} add C and remove A, while B stays
     * on the map untouched.
     */
    override var secondaryLayers: Set<BaronsLayer> by Delegates.observable<Set<BaronsLayer>>(emptySet()) { _, oldValue, newValue ->
        Timber.d("Setting secondary layer(s) to %s", newValue.map { it.code }.joinToString(", "))
        newValue.filter { it !in oldValue }.forEach { it.addLayer(mapExt) }
        oldValue.filter { it !in newValue }.forEach { it.removeLayer(mapExt) }
    }

    /**
     * Starts at 0.7 so that a tile layer set before any opacity write still gets a value.
     */
    private var currentOpacity = 0.7f

    override var isLegendShowing: Boolean
        get() = mapExt.isLegendViewVisible
        set(value) {
            Timber.d("Setting legend showing to %B", value)
            if (value) mapExt.showLegendView() else mapExt.hideLegendView()
        }

    /**
     * Only three Google map types are mapped, so the getter throws for any other type the map
     * reports, such as terrain.
     */
    override var mapType: MapType
        get() = when (mapExt.mapType) {
            GoogleMap.MAP_TYPE_NORMAL -> MapType.STANDARD
            GoogleMap.MAP_TYPE_SATELLITE -> MapType.SATELLITE
            GoogleMap.MAP_TYPE_HYBRID -> MapType.HYBRID
            else -> throw IllegalStateException("Unknown map type ${mapExt.mapType}")
        }
        set(value) {
            Timber.d("Setting maptype to %s", value)
            mapExt.mapType = when (value) {
                MapType.STANDARD -> GoogleMap.MAP_TYPE_NORMAL
                MapType.SATELLITE -> GoogleMap.MAP_TYPE_SATELLITE
                MapType.HYBRID -> GoogleMap.MAP_TYPE_HYBRID
            }
        }

    override var camera: CameraPosition
        get() = mapExt.cameraPosition
        set(value) {
            Timber.d("moving camera to %s @ zoom %.2f", value.target, value.zoom)
            mapExt.moveCamera(value.target, value.zoom)
        }

    /**
     * The getter returns the cached value rather than reading it back from the map.
     */
    override var opacity: Float
        get() = currentOpacity
        set(value) {
            Timber.d("setting opacity to %s", value)
            currentOpacity = value
            mapExt.setLayersOpacity(value)
        }
}
