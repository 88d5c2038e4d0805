/*
 * Composes the privacy-policy row of a lazy settings list by passing its stored privacyPolicyData
 * to SettingsRowView, unless the item may be skipped.
 */
package com.obdaro.android.ui.settings.views.composables

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.obdaro.android.ui.settings.views.composables.model.SettingsRowData

internal class PrivacyPolicyRowItem (
    val privacyPolicyData: SettingsRowData
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {
        // ((changed and 0x11) xor 16) must be 0: changed 48 gives 16 then 0 and may skip, while
        // changed 17 gives 1 and composes.
        if (changed and 0x11 xor 16 == 0 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(1100363711,changed,-1,"com.obdaro.android.ui.settings.views.composables.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:168)",)
            }
            // The row content depends only on privacyPolicyData and the composer passed in.
            SettingsRowView(
                privacyPolicyData,
                composer,
                0,
            )
            // Ends the trace only if tracing is active, keeping it balanced with the start.
            if (isTraceInProgress()) traceEventEnd()
        }
    }
}
