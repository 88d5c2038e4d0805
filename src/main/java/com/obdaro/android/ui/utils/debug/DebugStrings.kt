/*
 * Holds fixed log text for Strict Mode thread and VM violations.
 */
package com.obdaro.android.ui.utils.debug

object DebugStrings {
    const val THREAD_VIOLATION = "Strict Mode has detected a THREAD VIOLATION"
    const val VM_VIOLATION = "Strict Mode has detected VM VIOLATION"
}
