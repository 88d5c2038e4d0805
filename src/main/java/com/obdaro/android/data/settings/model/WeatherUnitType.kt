/*
 * Temperature units a user can choose for weather display.
 */
package com.obdaro.android.data.settings.model

enum class WeatherUnitType {
    CELSIUS,
    FAHRENHEIT
}
