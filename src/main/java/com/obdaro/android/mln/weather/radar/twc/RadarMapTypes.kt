/*
 * Two map base styles a radar view can show, standard or satellite.
 */
package com.obdaro.android.mln.weather.radar.twc

enum class RadarMapTypes {
    STANDARD,
    SATELLITE
}
