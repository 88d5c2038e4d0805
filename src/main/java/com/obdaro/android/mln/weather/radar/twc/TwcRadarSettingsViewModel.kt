/*
 * Holds the radar display settings (opacity, map type, selected layer and active overlays), seeds
 * them from TwcRadarSettings at construction and writes every change back to it. The chosen layer
 * and overlays are each combined with a set of available names, and only the resolved result is
 * published and saved. The public layer output joins the resolved layer name with the current
 * opacity into one Layer value. Until setAvailableLayers and setAvailableOverlays have been
 * called, layer and overlays resolve to null.
 */
package com.obdaro.android.mln.weather.radar.twc

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.ixrotor.android.mln.kotlin.extensions.lifecycle.CombineMediator
import timber.log.Timber

class TwcRadarSettingsViewModel(
    application: Application
) : AndroidViewModel(application) {

    /**
     * Read once here to seed the LiveData below; the setters and the combine lambdas write back to
     * it.
     */
    private val prefs = TwcRadarSettings.from(getApplication())

    private val _opacity = MutableLiveData(prefs.opacity ?: 1f)
    private val _mapType = MutableLiveData(prefs.mapType ?: RadarMapTypes.STANDARD)

    private val _selectedLayer = MutableLiveData<String>(prefs.layer)
    private val _availableLayers = MutableLiveData<Set<String>>()
    // Falls back to the first available layer; a layer that isn't available resolves to null
    private val _layer = CombineMediator(_selectedLayer, _availableLayers) { selected, available ->
        val newLayer = (selected ?: available?.firstOrNull())?.takeIf { available?.contains(it) == true }
        if (newLayer != null) {
            Timber.w("Layer updated to $newLayer with selected ($selected) from ($available)")
            prefs.layer = newLayer
        }
        newLayer
    }

    private val _activeOverlays = MutableLiveData<Set<String>>(prefs.overlays)
    private val _availableOverlays = MutableLiveData<Set<String>>()
    /**
     * Example: active {x, y} with available {y, z} resolves to {y}, and {y} is saved, so x is
     * dropped from prefs; if either set is missing, the result is null and nothing is saved.
     */
    private val _overlays = CombineMediator(_activeOverlays, _availableOverlays) { overlays, available ->
        available?.let { overlays?.intersect(it) }?.also { resolved ->
            prefs.overlays = resolved
        }
    }

    val opacity: LiveData<Float> = _opacity

    val mapType: LiveData<RadarMapTypes> = _mapType

    /**
     * Emits a Layer only when both a resolved name and an opacity exist; otherwise it logs and
     * yields null.
     */
    val layer: LiveData<Layer> = CombineMediator(_layer, _opacity) { layer, opacity ->
        if (layer == null || opacity == null) {
            Timber.w("Skipping publish of layer missing something layer=$layer opacity=$opacity")
            null
        } else {
            Layer(layer, opacity)
        }
    }

    val availableLayers: LiveData<Set<String>> = _availableLayers

    val overlays: LiveData<Set<String>> = _overlays

    val availableOverlays: LiveData<Set<String>> = _availableOverlays

    fun setOpacity(opacity: Float) {
        // Out-of-range input is clamped, so 1.5 becomes 1.0 and -0.2 becomes 0.0 before it is
        // saved.
        val resolved = opacity.coerceIn(0f, 1f)
        prefs.opacity = resolved
        _opacity.value = resolved
    }

    fun setMapType(mapType: RadarMapTypes) {
        Timber.i("SettingsVM mapType set to $mapType")
        prefs.mapType = mapType
        _mapType.value = mapType
    }

    fun setLayer(layerName: String) {
        // Not saved here; _layer saves it only once it is found among the available layers.
        _selectedLayer.value = layerName
    }

    fun setAvailableLayers(layers: Iterable<String>) {
        _availableLayers.value = layers.toSet()
    }

    fun setOverlays(overlays: Iterable<String>) {
        // Saved only after _overlays intersects it with the available set.
        _activeOverlays.value = overlays.toSet()
    }

    fun setAvailableOverlays(overlays: Iterable<String>) {
        Timber.d("Available overlays are $overlays")
        _availableOverlays.value = overlays.toSet()
    }

    data class Layer(val name: String, val opacity: Float)

}
