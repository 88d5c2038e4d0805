/*
 * Builds the display-settings row of a lazy list: it loads a title string, reads the current
 * appearance from the view model's uiState, and passes both to DisplaySettingsRowView with a
 * remembered click handler. The handler sits in a replaceable group and is rebuilt only when the
 * view model instance changes or no value has been stored yet.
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

internal class DisplaySettingsItem (
    val viewModel: SettingsViewModel
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        // Skips only when (changed and 0x11) equals 16 and the composer reports skipping; changed
        // 17 never skips.
        if (changed and 0x11 xor 16 == 0 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1894940677,changed,-1,"com.obdaro.android.ui.settings.views.composables.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:138)",)
            }
            val title = stringResource(R.string.settings_display_settings_title, composer,6)
            // Read again on every composition that is not skipped; unlike the handler, it is not
            // remembered.
            val currentTheme = viewModel.uiState.displayAppearanceState
            composer.startReplaceableGroup(5004770)
            val next = composer.changedInstance(viewModel)
            var rememberedValue = composer.rememberedValue()
            val empty = Composer.Empty
            // The first composition finds Composer.Empty and stores a new lambda; later
            // compositions with the same viewModel reuse it, so DisplaySettingsRowView gets the
            // identical instance.
            if (next || rememberedValue == empty) {
                // Remembered click handler that opens the display appearance modal
                rememberedValue = { viewModel.uiState.displayAppearanceModalVisible = true }
                composer.updateRememberedValue(rememberedValue)
            }
            // The cast holds because this slot only ever receives the lambda stored above.
            val onClick = rememberedValue as () -> Unit
            // Balances startReplaceableGroup and has to run before DisplaySettingsRowView
            // composes.
            composer.endReplaceableGroup()
            DisplaySettingsRowView(
                title,
                currentTheme,
                onClick,
                composer,
                0,
            )
            if (isTraceInProgress()) traceEventEnd()
        }
    }
}
