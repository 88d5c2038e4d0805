/*
 * Draws the app-version entry of a lazy settings list by handing its fixed SettingsRowData to
 * SettingsRowView, unless Compose is allowed to skip the item.
 */
package com.obdaro.android.ui.settings.views.composables

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.obdaro.android.ui.settings.views.composables.model.SettingsRowData

internal class AppVersionRowItem (
    val appVersionRowData : SettingsRowData
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {
        // Infix and/xor bind tighter than ==, so this tests (changed and 0x11) == 16: changed 16
        // gives 16 xor 16 = 0 and may skip, while changed 17 gives 1 and always composes.
        if (changed and 0x11 xor 16 == 0 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-799552768,changed,-1,"com.obdaro.android.ui.settings.views.composables.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:170)",)
            }
            SettingsRowView(
                appVersionRowData,
                composer,
                0,
            )
            // Uses the same tracing check as the start call, so the start and end events stay
            // paired.
            if (isTraceInProgress()) traceEventEnd()
        }
    }
}
