/*
 * Holds Compose-observable settings screen state: whether each of the video autoplay, weather unit
 * and display appearance modals is visible, the value selected in each, and the debug flag.
 */
package com.obdaro.android.ui.settings.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.obdaro.android.data.settings.model.DisplayAppearanceType
import com.obdaro.android.data.settings.model.VideoAutoPlayType
import com.obdaro.android.data.settings.model.WeatherUnitType

/**
 * Each property delegates to mutableStateOf, so composables that read one recompose when it is
 * assigned; the defaults are modals hidden, autoplay enabled, Fahrenheit, system appearance and
 * debug off.
 */
class SettingsUiState {
    var isVideoAutoPlayModalVisible: Boolean by mutableStateOf(false)
    var videoAutoPlayState: VideoAutoPlayType by mutableStateOf(VideoAutoPlayType.ENABLED)
    var isWeatherUnitModalVisible: Boolean by mutableStateOf(false)
    var weatherUnitTypeSate: WeatherUnitType by mutableStateOf(WeatherUnitType.FAHRENHEIT)
    var isDisplayAppearanceModalVisible: Boolean by mutableStateOf(false)
    var displayAppearanceState: DisplayAppearanceType by mutableStateOf(DisplayAppearanceType.SYSTEM)

    /**
     * Signifies if debug mode is enabled.
     */
    var isDebugModeEnabled: Boolean by mutableStateOf(false)
}
