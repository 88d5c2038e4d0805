/*
 * Composes the help row of a lazy settings list by passing its stored helpRowData to
 * SettingsRowView, skipping the group when the composer allows.
 */
package com.obdaro.android.ui.settings.views.composables

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.obdaro.android.ui.settings.views.composables.model.SettingsRowData

internal class HelpRowItem (
    val helpRowData : SettingsRowData
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {
        // Example: changed 18 masks with 0x11 to 16, and xor 16 leaves 0, so a skipping composer
        // skips; changed 19 masks to 17 and composes.
        if (changed and 0x11 xor 16 == 0 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-1294687106,changed,-1,"com.obdaro.android.ui.settings.views.composables.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:157)",)
            }
            // The trailing 0 is the changed-flags argument handed to SettingsRowView.
            SettingsRowView(
                helpRowData,
                composer,
                0,
            )
            // Paired with the guarded traceEventStart above.
            if (isTraceInProgress()) traceEventEnd()
        }
    }
}
