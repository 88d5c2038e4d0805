/*
 * Lazy list item content for the push-settings row; it hands pushSettingsRowData, set once at
 * construction, to SettingsRowView or skips when allowed.
 */
package com.obdaro.android.ui.settings.views.composables

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.obdaro.android.ui.settings.views.composables.model.SettingsRowData

internal class PushSettingsRowItem (
    val pushSettingsRowData : SettingsRowData
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        // Infix and/xor come before ==, so this means (changed and 0x11) == 16; changed 16 may
        // skip, while changed 0 masks to 0, xors to 16 and composes.
        if (changed and 0x11 xor 16 == 0 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                // Tracing is recorded only when a trace is in progress; the end call below uses
                // the same check.
                traceEventStart(1197150807,changed,-1,"com.obdaro.android.ui.settings.views.composables.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:134)",)
            }
            // The trailing 0 is the changed-flags argument for this call.
            SettingsRowView(
                pushSettingsRowData,
                composer,
                0,
            )
            if (isTraceInProgress()) traceEventEnd()
        }
    }
}
