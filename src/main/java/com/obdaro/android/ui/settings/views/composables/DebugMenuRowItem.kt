/*
 * Composes the debug-menu row of a lazy settings list by passing its stored debugMenuRowData to
 * SettingsRowView, or skips the whole group when allowed.
 */
package com.obdaro.android.ui.settings.views.composables

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.obdaro.android.ui.settings.views.composables.model.SettingsRowData

internal class DebugMenuRowItem (
    val debugMenuRowData : SettingsRowData
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {
        // Example: changed 16 masks to 16, and 16 xor 16 is 0, so a skipping composer jumps to the
        // group end; changed 1 masks to 1 and forces composition.
        if (changed and 0x11 xor 16 == 0 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Tracing is optional, so both this start and the end call below sit behind
            // isTraceInProgress.
            if (isTraceInProgress()) {
                traceEventStart(1319632983,changed,-1,"com.obdaro.android.ui.settings.views.composables.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:160)",)
            }
            SettingsRowView(
                debugMenuRowData,
                composer,
                0,
            )
            if (isTraceInProgress()) traceEventEnd()
        }
    }
}
