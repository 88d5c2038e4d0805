/*
 * Converts the temperature unit setting among the stored preference string, the WeatherUnitType
 * enum, a zero-based option position (0 Celsius, 1 Fahrenheit) and the weather service Units
 * value. Only Celsius is matched explicitly in each mapping. Every other input, including an
 * unknown string or position, resolves to Fahrenheit, IMPERIAL or the Fahrenheit string.
 */
package com.obdaro.android.ui.settings.views.composables.model.mapper

import android.content.Context
import com.obdaro.android.data.settings.model.WeatherUnitType
import com.obdaro.mlndata.weather.service.WeatherService.Units
import com.newssynergy.farm.R

object WeatherUnitMapper {

    private const val kWeatherUnitCelsius = 0
    private const val kWeatherUnitFahrenheit = 1

    /**
     * Because of the else branch, a new WeatherUnitType constant compiles without change and maps
     * to position 1.
     */
    fun mapWeatherUnitEnumToPosition(weatherUnitType: WeatherUnitType): Int {
        return when (weatherUnitType) {
            WeatherUnitType.CELSIUS -> kWeatherUnitCelsius
            // Defaulting to fahrenheit
            else -> kWeatherUnitFahrenheit
        }
    }

    /**
     * Any position except 0, e.g. 1 or 5, yields FAHRENHEIT.
     */
    fun mapWeatherUnitPositionToEnum(position: Int): WeatherUnitType {
        return when (position) {
            kWeatherUnitCelsius -> WeatherUnitType.CELSIUS
            // Defaulting in otherwise
            else -> WeatherUnitType.FAHRENHEIT
        }
    }

    fun mapWeatherUnitPositionToPreferenceValue(
        context: Context,
        optionPosition: Int
    ): String {
        return when (optionPosition) {
            kWeatherUnitCelsius -> context.getString(R.string.celsius_value)
            // Fahrenheit and defaulting
            else -> context.getString(R.string.fahrenheit_value)
        }
    }

    /**
     * The Celsius resource string is read on each call, and any stored value that does not equal
     * it exactly yields FAHRENHEIT.
     */
    fun mapWeatherPreferenceToEnum(context: Context, preferenceString: String): WeatherUnitType {
        return when (preferenceString) {
            // Returning by default Fahrenheit
            context.getString(R.string.celsius_value) -> WeatherUnitType.CELSIUS
            else -> WeatherUnitType.FAHRENHEIT
        }
    }

    /**
     * Takes the enum rather than a preference string: CELSIUS selects METRIC and every other type
     * selects IMPERIAL.
     */
    fun mapWeatherPreferenceValueToTemperatureUnit(weatherValue: WeatherUnitType): Units {
        return when (weatherValue) {
            WeatherUnitType.CELSIUS -> Units.METRIC
            // Defaulting otherwise to Fahrenheit
            else -> Units.IMPERIAL
        }
    }
}
