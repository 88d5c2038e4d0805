/*
 * Lazy list item content for the customize-alerts row; it passes customizeAlertsRowData, fixed at
 * construction, to SettingsRowView, so each composition shows the same data.
 */
package com.obdaro.android.ui.settings.views.composables

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.obdaro.android.ui.settings.views.composables.model.SettingsRowData

internal class CustomizeAlertsRowItem (
    val customizeAlertsRowData: SettingsRowData
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        // Skips only when the composer permits it and (changed and 0x11) xor 16 is 0, for example
        // changed 18 (18 and 17 = 16); changed 0 yields 16 and recomposes.
        if (changed and 0x11 xor 16 == 0 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // The trace event is opened only while a trace is running and is closed by the
            // matching check below.
            if (isTraceInProgress()) {
                traceEventStart(-752100064,changed,-1,"com.obdaro.android.ui.settings.views.composables.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:133)",)
            }
            SettingsRowView(
                customizeAlertsRowData,
                composer,
                0,
            )
            if (isTraceInProgress()) traceEventEnd()
        }
    }
}
