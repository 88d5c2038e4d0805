/*
 * Draws the privacy-controls row of a lazy settings list by handing privacyControlsData to
 * SettingsRowView, or skips it when Compose permits.
 */
package com.obdaro.android.ui.settings.views.composables

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.obdaro.android.ui.settings.views.composables.model.SettingsRowData

internal class PrivacyControlsRowItem (
    val privacyControlsData : SettingsRowData
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {
        // Skips only when (changed and 0x11) xor 16 is 0 and composer.skipping is true; for
        // example changed 16 qualifies but changed 1 does not.
        if (changed and 0x11 xor 16 == 0 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                // Emits a trace start only while a trace is being recorded; the matching end uses
                // the same check.
                traceEventStart(-580283496,changed,-1,"com.obdaro.android.ui.settings.views.composables.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:165)",)
            }
            // privacyControlsData is fixed at construction, so every composition draws the same
            // row.
            SettingsRowView(
                privacyControlsData,
                composer,
                0,
            )
            if (isTraceInProgress()) traceEventEnd()
        }
    }
}
