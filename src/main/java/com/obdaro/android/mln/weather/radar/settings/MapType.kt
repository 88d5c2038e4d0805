/*
 * Lists the radar map styles the settings can select.
 */
package com.obdaro.android.mln.weather.radar.settings

enum class MapType {
    STANDARD,
    HYBRID,
    SATELLITE;
}
