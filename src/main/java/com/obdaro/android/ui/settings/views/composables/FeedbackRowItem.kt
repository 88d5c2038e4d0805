/*
 * Draws the feedback row of a lazy settings list by handing feedbackRowData, fixed at
 * construction, to SettingsRowView unless the item may be skipped.
 */
package com.obdaro.android.ui.settings.views.composables

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.obdaro.android.ui.settings.views.composables.model.SettingsRowData

internal class FeedbackRowItem (
    val feedbackRowData: SettingsRowData
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {
        // Tested as ((changed and 0x11) xor 16) == 0: changed 16 gives 0 and may skip, while
        // changed 0 gives 16 and composes.
        if (changed and 0x11 xor 16 == 0 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(1943978958,changed,-1,"com.obdaro.android.ui.settings.views.composables.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:161)",)
            }
            // The row data never changes after construction, so a recomposition redraws the same
            // content.
            SettingsRowView(
                feedbackRowData,
                composer,
                0,
            )
            // Closes the trace event only if tracing is still running, mirroring the start check.
            if (isTraceInProgress()) traceEventEnd()
        }
    }
}
