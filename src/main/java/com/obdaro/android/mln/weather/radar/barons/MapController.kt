package com.obdaro.android.mln.weather.radar.barons

import com.obdaro.android.mln.weather.radar.settings.MapType
import com.google.android.gms.maps.model.CameraPosition

/**
 * The state of a Barons weather map that the radar screen controls.
 */
interface MapController {
    var isLegendShowing: Boolean
    var isAnimating: Boolean
    var mapType: MapType
    var primaryLayer: BaronsLayer
    var secondaryLayers: Set<BaronsLayer>
    var camera: CameraPosition
    var opacity: Float
}
