package com.obdaro.android.mln.weather.radar.barons.mvp

import com.obdaro.android.mln.weather.radar.barons.BaronsLayer
import com.obdaro.android.mln.weather.radar.barons.BaronsProductConfig
import com.obdaro.android.mln.weather.radar.barons.WeatherStateInteractor
import com.obdaro.android.mln.weather.radar.settings.MapType
import com.obdaro.android.mln.weather.radar.settings.RadarSettings
import com.google.android.gms.maps.model.LatLng
import timber.log.Timber

/**
 * Keeps the Barons radar choices (layers, map type, opacity, animation) in the radar settings and
 * tells the view what to draw. With a locked channel id the map centres on that channel, otherwise
 * on the current weather location.
 */
class BaronsLayerPresenter(
    private val productConfig: BaronsProductConfig,
    private val settings: RadarSettings,
    private val weatherInteractor: WeatherStateInteractor,
    private val lockedChannelId: String?
) {
    private var view: View? = null
    private var isAnimating = false
    private var hasCenter = false

    private val primaryLayer: BaronsLayer
        get() = productConfig.getPrimaryLayer(settings.primaryLayerCode)

    private val secondaryLayers: Set<BaronsLayer>
        get() = productConfig.getEnabledSecondaryLayers(settings.secondaryLayerCodes)

    /**
     * Shows the saved choices; the map is centred the first time only, so a later attach keeps the
     * user's panning.
     */
    fun attach(view: View) {
        this.view = view
        view.setMapType(settings.mapType)
        view.setOpacity(settings.opacity)
        view.setPrimaryLayer(primaryLayer)
        view.setSecondaryLayers(secondaryLayers)
        view.setAnimating(isAnimating)
        if (!hasCenter) {
            requestMapCenterUpdate()
        }
    }

    fun detach() {
        view = null
    }

    fun requestMapCenterUpdate() {
        view?.let {
            val center = weatherInteractor.getLocation(lockedChannelId)
            Timber.d("Centering radar on %s", center)
            it.setMapCenter(center)
            hasCenter = true
        }
    }

    fun configureMap() {
        view?.openMapSettings(settings.mapType, settings.opacity)
    }

    fun selectLayers() {
        val primary = primaryLayer
        val enabled = secondaryLayers
        val secondaries = productConfig.secondary.map { (it in enabled) to it }
        view?.openLayerSelection(
            LayerSelectionData(
                productConfig.primaryLayers.indexOf(primary),
                productConfig.primaryLayers,
                secondaries.takeIf { it.isNotEmpty() }
            )
        )
    }

    fun selectLocation() {
        view?.openLocationSelect()
    }

    fun setMapType(mapType: MapType) {
        settings.mapType = mapType
        view?.setMapType(mapType)
    }

    fun setOpacity(opacity: Float) {
        settings.opacity = opacity
        view?.setOpacity(opacity)
    }

    /**
     * An unknown code falls back to the first primary layer, which is what gets saved.
     */
    fun setPrimary(code: String) {
        val layer = productConfig.getPrimaryLayer(code)
        settings.primaryLayerCode = layer.code
        view?.setPrimaryLayer(layer)
    }

    fun setSecondaryLayers(codes: List<String>) {
        val layers = productConfig.getEnabledSecondaryLayers(codes.toSet())
        settings.secondaryLayerCodes = layers.map { it.code }.toSet()
        view?.setSecondaryLayers(layers)
    }

    fun toggleAnimation() {
        isAnimating = !isAnimating
        view?.setAnimating(isAnimating)
    }

    fun stopAnimation() {
        if (isAnimating) {
            isAnimating = false
            view?.setAnimating(false)
        }
    }

    /**
     * What the layer picker offers: the primary layers with the index of the selected one, and
     * each secondary layer with whether it is on (null when there are none).
     */
    data class LayerSelectionData(
        val primaryIndex: Int,
        val primaryLayers: List<BaronsLayer>,
        val secondaries: List<Pair<Boolean, BaronsLayer>>?
    )

    interface View {
        fun setMapCenter(center: LatLng)
        fun setPrimaryLayer(primary: BaronsLayer)
        fun setSecondaryLayers(secondary: Set<BaronsLayer>)
        fun setAnimating(isAnimating: Boolean)
        fun setOpacity(alpha: Float)
        fun setMapType(mapType: MapType)
        fun openLocationSelect()
        fun openLayerSelection(layerSelect: LayerSelectionData)
        fun openMapSettings(mapType: MapType, opacity: Float)
    }
}
