/*
 * Tester operations for a debug HTTP proxy, the saved app ID and clearing debug overrides.
 */
package com.obdaro.android.data.tester

import android.content.Context
import java.net.Proxy

interface TesterRepository {
    fun clearDebugOverrides(context: Context)
    fun getCurrentAppId(context: Context): String
    fun loadProxy(context: Context): Proxy?
}
