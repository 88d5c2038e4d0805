/*
 * Builds the video auto-play row of a lazy list: it loads a title string, reads videoAutoPlayState
 * from the view model's uiState, and passes both to SettingsVideoAutoPlayRowView with a click
 * handler. The handler is remembered inside a replaceable group and is recreated only when the
 * viewModel instance changes or no value has been stored yet.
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

internal class VideoAutoPlaySettingsItem (
    val viewModel: SettingsViewModel
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        // Skips only when (changed and 0x11) is exactly 16 and the composer reports skipping; for
        // example changed 1 always composes.
        if (changed and 0x11 xor 16 == 0 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                   -1789821444,changed,-1,"com.obdaro.android.ui.settings.views.composables.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:146)",)
            }
            val title = stringResource(R.string.settings_auto_play_videos_title, composer,6)
            // Read again on each composition that is not skipped, so the row reflects the current
            // state.
            val videoAutoPlayState = viewModel.uiState.videoAutoPlayState
            composer.startReplaceableGroup(5004770)
            val next = composer.changedInstance(viewModel)
            var rememberedValue = composer.rememberedValue()
            val empty = Composer.Empty
            // On first composition the slot holds Composer.Empty, so a lambda is created and
            // stored; with the same viewModel later, the stored lambda is reused unchanged.
            if (next || rememberedValue == empty) {
                // Remembered click handler that opens the video auto-play modal
                rememberedValue = { viewModel.uiState.videoAutoPlayModalVisible = true }
                composer.updateRememberedValue(rememberedValue)
            }
            // Safe to cast only because this group's slot is written solely by the block above.
            val onClick = rememberedValue as () -> Unit
            // Closes the group opened by startReplaceableGroup; the two calls have to stay
            // balanced.
            composer.endReplaceableGroup()
            SettingsVideoAutoPlayRowView(
                title,
                videoAutoPlayState,
                onClick,
                composer,
                0,
            )
            if (isTraceInProgress()) traceEventEnd()
        }
    }
}
