/*
 * A Hilt view model that loads and saves the settings screen's three choices (video autoplay,
 * weather units and display appearance) and holds them in one Compose-observed state object.
 * loadAutoPlayVideoInitialValue fills all three at once, reading two through load use cases and
 * the weather value straight from shared preferences. Each save method takes the position picked
 * in the option list and maps it to a typed value. It then persists that value, writes it into the
 * state and, for weather and appearance, pushes it into the weather module or AppCompat night
 * mode. trackEvent reports a settings screen view.
 */
package com.obdaro.android.ui.settings.viewmodel

import dagger.hilt.android.lifecycle.HiltViewModel
import android.content.Context

import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel

import com.obdaro.android.domain.LoadAutoPlaySettingUseCase
import com.obdaro.android.domain.LoadDisplayAppearanceUseCase
import com.obdaro.android.domain.SaveAutoPlaySettingUseCase
import com.obdaro.android.domain.SaveDisplayAppearanceUseCase
import com.obdaro.android.domain.analytics.CustomEventDataMapper
import com.obdaro.android.domain.analytics.TrackEventUseCase
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.settings.views.composables.model.mapper.AutoPlayVideosMapper
import com.obdaro.android.ui.settings.views.composables.model.mapper.DisplayAppearanceMapper
import com.obdaro.android.ui.settings.views.composables.model.mapper.WeatherUnitMapper
import com.newssynergy.farm.R

import javax.inject.Inject

@HiltViewModel
class SettingsViewModel @Inject constructor(
    private val trackEventUseCase: TrackEventUseCase,
    private val saveDisplayAppearanceUseCase: SaveDisplayAppearanceUseCase,
    private val loadDisplayAppearanceUseCase: LoadDisplayAppearanceUseCase,
    private val loadAutoPlaySettingUseCase: LoadAutoPlaySettingUseCase,
    private val saveAutoPlaySettingUseCase: SaveAutoPlaySettingUseCase
) : ViewModel() {

    /**
     * Compose state holder, so composables that read uiState recompose when the setter swaps in a
     * new SettingsUiState object.
     */
    private val uiStateHolder = mutableStateOf(SettingsUiState())
    var uiState: SettingsUiState
        get() = uiStateHolder.value
        set(newState) {
            uiStateHolder.value = newState
        }

    /**
     * Despite the name, this fills all three settings; it should run before the screen shows them,
     * or the defaults from SettingsUiState remain.
     */
    fun loadAutoPlayVideoInitialValue(context: Context) {
        val preferences = AppStateManager.getSharedPreferences(context)
        val autoPlayType = loadAutoPlaySettingUseCase(context)
        uiState.videoAutoPlayState = autoPlayType
         val weatherValue = preferences.getString(
             context.getString(R.string.PREFS_SETTING_WEATHER_UNITS),
             null
         )
        // A missing weather preference reaches the mapper as an empty string, not null.
        val weatherUnitType =  WeatherUnitMapper.mapWeatherPreferenceToEnum(context, weatherValue.orEmpty())
        uiState.weatherUnitTypeSate = weatherUnitType
        uiState.displayAppearanceState =
            loadDisplayAppearanceUseCase(context)
    }

     /**
      * Position is mapped to the autoplay enum, shown at once in state, then persisted through the
      * save use case.
      */
     fun saveAutoPlayVideosSetting(context: Context, optionPosition: Int) {
        val autoPlayVideoType = AutoPlayVideosMapper.mapAutoPlayVideoPositionToEnum(optionPosition)
        uiState.videoAutoPlayState = autoPlayVideoType
        saveAutoPlaySettingUseCase(context, autoPlayVideoType)
    }

    fun saveWeatherUnitSetting(context: Context, optionPosition: Int) {
        val preferences = AppStateManager.getSharedPreferences(context)
        // apply() writes asynchronously; the stored value is the preference string for the
        // position, while the state holds the enum from the next line.
        preferences.edit()
            .putString(
                context.getString(R.string.PREFS_SETTING_WEATHER_UNITS),
                WeatherUnitMapper.mapWeatherUnitPositionToPreferenceValue(context, optionPosition)
            ).apply()
        val weatherUnitType = WeatherUnitMapper.mapWeatherUnitPositionToEnum(optionPosition)
        uiState.weatherUnitTypeSate = weatherUnitType
        val temperatureUnit = WeatherUnitMapper.mapWeatherPreferenceValueToTemperatureUnit(weatherUnitType)
        // Pushing the derived unit into the weather module's state lets weather views switch units
        // without reloading the preference.
        ModuleManager.getWeatherModule().state.setTemperatureUnit(temperatureUnit)
    }

    fun saveDisplayAppearanceSetting(context: Context, optionPosition: Int) {
        val displayAppearanceType = DisplayAppearanceMapper.mapDisplayAppearancePositionToEnum(optionPosition)
        saveDisplayAppearanceUseCase(context, displayAppearanceType)
        uiState.displayAppearanceState = DisplayAppearanceMapper.mapDisplayAppearancePositionToEnum(optionPosition)
        // Applies the appearance process-wide through AppCompat right away, not only after the
        // next launch.
        AppCompatDelegate.setDefaultNightMode(DisplayAppearanceMapper.mapDisplayAppearanceTypeToSystemValue(displayAppearanceType))
    }

    /**
     * The same screen view goes to two sinks: the existing session's event recorder and the
     * analytics use case.
     */
    fun trackEvent(context: Context) {
        val session = MLNSession.getExistingInstance(context)
        session.recordEvent(session.eventFactory.createSettingScreenViewEvent())
        trackEventUseCase(CustomEventDataMapper.mapSettingScreenViewEvent())
    }
}
