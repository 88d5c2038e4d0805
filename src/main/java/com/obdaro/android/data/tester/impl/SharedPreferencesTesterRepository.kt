/*
 * Implements TesterRepository on Android SharedPreferences. loadProxy reads the proxy switch, host
 * and port from the preferences that AppStateManager returns, while clearDebugOverrides and
 * getCurrentAppId open the file named MobileLocalNews.shared-preferences directly.
 * clearDebugOverrides runs four helpers, and each one does its own edit and apply, so the changes
 * are written asynchronously as separate edits rather than as one commit.
 */
package com.obdaro.android.data.tester.impl

import android.content.Context
import android.content.SharedPreferences
import com.obdaro.android.data.tester.TesterRepository
import com.obdaro.android.data.tester.model.TesterConstants
import com.obdaro.android.ui.application.AppStateManager
import java.net.InetSocketAddress
import java.net.Proxy

class SharedPreferencesTesterRepository : TesterRepository {

    /**
     * Returns null unless the proxy is enabled and both host and a valid port are stored.
     */
    override fun loadProxy(context: Context): Proxy? {
        val prefs = AppStateManager.getSharedPreferences(context)
        val enableProxy = prefs.getBoolean(TesterConstants.PREFS_TESTER_ENABLE_PROXY, false)
        var proxy: Proxy? = null
        if (enableProxy) {
            val host = prefs.getString(TesterConstants.PREFS_TESTER_PROXY_HOST, null)
            val port = prefs.getString(TesterConstants.PREFS_TESTER_PROXY_PORT, null)
            // toIntOrNull returns null instead of throwing. The range check keeps
            // InetSocketAddress from throwing IllegalArgumentException on a port such as 70000,
            // while port 0 still passes.
            val portNumber = port?.toIntOrNull()
            if (host != null && portNumber != null && portNumber in 0..65535) {
                // The port is stored as a string, so a non-numeric or out-of-range value leaves
                // the proxy unset.
                proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress(host, portNumber))
            }
        }
        return proxy
    }

    override fun clearDebugOverrides(context: Context) {
        val settings = context.getSharedPreferences(
            "MobileLocalNews.shared-preferences",
            Context.MODE_PRIVATE
        )
        clearDebugColorOverride(settings)
        clearDebugTintOverride(settings)
        // The hidden-content flag is written as an explicit false rather than removed, so the key
        // still exists after clearing.
        setShowHiddenContent(settings, false)
        clearDebugWeatherBannerOverride(settings)
    }

    override fun getCurrentAppId(context: Context): String {
        // Returns an empty string when no app ID has been saved, so callers always get a non-null
        // value.
        return context.getSharedPreferences(
            "MobileLocalNews.shared-preferences",
            Context.MODE_PRIVATE
        ).getString("MobileLocalNews.SAVED_APP_ID", null) ?: ""
    }

    private fun clearDebugColorOverride(prefs: SharedPreferences) {
        // Storing null through putString has the same effect as removing the key, which matches
        // the remove calls in the other clear helpers.
        prefs.edit()
            .putString(kDebugColorOverride, null)
            .apply()
    }

    private fun clearDebugTintOverride(prefs: SharedPreferences) {
        prefs.edit()
            .remove(kDebugTintOverride)
            .apply()
    }

    private fun setShowHiddenContent(prefs: SharedPreferences, showHiddenContent: Boolean) {
        prefs.edit()
            .putBoolean(kDebugHiddenContentOverride, showHiddenContent)
            .apply()
    }

    private fun clearDebugWeatherBannerOverride(prefs: SharedPreferences) {
        prefs.edit()
            .remove(kDebugWeatherBannerOverride)
            .apply()
    }
}
