/*
 * Builds the weather-unit row of a lazy list: it loads a title string, reads the current unit from
 * the view model's uiState, and passes both to SettingsWeatherUnitRowView with a click handler.
 * The handler is remembered in a replaceable group and is rebuilt only when the viewModel instance
 * changes or the slot is still empty.
 */
package com.obdaro.android.ui.settings.views.composables

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource

import com.obdaro.android.ui.settings.viewmodel.SettingsViewModel
import com.newssynergy.farm.R

internal class WeatherUnitSettingsItem (
    val viewModel: SettingsViewModel
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {
        // Example: changed 16 gives (16 and 0x11) xor 16 = 0, so a skipping composer skips;
        // changed 17 gives 1 and composes.
        if (changed and 0x11 xor 16 == 0 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(605229373,changed,-1,"com.obdaro.android.ui.settings.views.composables.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:152)",)
            }
            val title = stringResource(R.string.settings_weather_units_title, composer,6)
            // Read again on every composition that is not skipped; it is not remembered.
            val currentWeatherUnit = viewModel.uiState.weatherUnitTypeSate
            composer.startReplaceableGroup(5004770)
            val next = composer.changedInstance(viewModel)
            var rememberedValue = composer.rememberedValue()
            val empty = Composer.Empty
            // Composer.Empty marks the first composition; a changed viewModel instance also forces
            // a new lambda, while otherwise the stored one is reused.
            if (next || rememberedValue == empty) {
                // Remembered click handler that opens the weather unit modal
                rememberedValue = { viewModel.uiState.isWeatherUnitModalVisible = true }
                composer.updateRememberedValue(rememberedValue)
            }
            // The cast relies on this slot holding only the lambda stored above.
            val onClick = rememberedValue as () -> Unit
            // Balances startReplaceableGroup before the row composes.
            composer.endReplaceableGroup()
            SettingsWeatherUnitRowView(
                title,
                currentWeatherUnit,
                onClick,
                composer,
                0,
            )
            if (isTraceInProgress()) traceEventEnd()
        }
    }
}
