/*
 * Bundles the toolbar debug menu's current flags and click callbacks into one value handed to the
 * menu.
 */
package com.obdaro.android.ui.homescreen.views.utils.model

import androidx.compose.runtime.MutableState
import com.obdaro.android.ui.homescreen.views.utils.StyleTypes

/**
 * isWeatherVisible is a Compose MutableState, so a write to it recomposes readers directly, while
 * the plain Boolean flags change only when a new params object is built.
 */
data class HomeScreenToolbarDebugMenuParams(
    val onSelectAppClick: () -> Unit,
    val onSetTintColorClick: () -> Unit,
    val isInvertedColor: Boolean,
    val onInvertTintColorClick: (Boolean) -> Unit,
    val isShowHiddenContentActive: Boolean,
    val onShowHiddenContentClick: (Boolean) -> Unit,
    val onReloadAppContentClick: () -> Unit,
    val onDeveloperSettingsClick: () -> Unit,
    val isWeatherVisible: MutableState<Boolean>,
    val onShowWeatherClick: (Boolean) -> Unit,
    val onStyleSelected: (StyleTypes?) -> Unit,
)
