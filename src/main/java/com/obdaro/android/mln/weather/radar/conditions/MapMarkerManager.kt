package com.obdaro.android.mln.weather.radar.conditions

/**
 * Draws the single location marker of a radar map, whatever map renders it.
 */
interface MapMarkerManager {

    /**
     * Replaces any current marker with one at the given position.
     */
    fun setMarker(latitude: Double, longitude: Double, animate: Boolean)

    fun clearMarker(animate: Boolean)
}
