/*
 * Preference keys read by loadProxy. The port is stored as a string and parsed when it is loaded.
 */
package com.obdaro.android.data.tester.model

object TesterConstants {
    const val PREFS_TESTER_ENABLE_PROXY: String = "PREFS_TESTER_ENABLE_PROXY"
    const val PREFS_TESTER_PROXY_HOST: String = "PREFS_TESTER_PROXY_HOST"
    const val PREFS_TESTER_PROXY_PORT: String = "PREFS_TESTER_PROXY_PORT"
}
