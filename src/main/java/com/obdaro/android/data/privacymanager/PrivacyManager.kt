package com.obdaro.android.data.privacymanager

import android.app.Activity
import android.content.Context
import com.obdaro.android.ui.utils.CustomCookieManager
import timber.log.Timber

/**
 * Decides who handles the user's privacy choices: an external provider when [useExternProvider]
 * is set, otherwise the app's own CCPA screens. Without a provider the change listener is never
 * started.
 */
class PrivacyManager(
    val useExternProvider: Boolean,
    val privacyProvider: PrivacyManagementProviderRepository?
) {

    fun startChangeListener(activity: Activity, listener: (Boolean) -> Unit) {
        if (useExternProvider) {
            privacyProvider?.startChangeListener(activity, listener)
        }
    }

    fun stopChangeListener(activity: Activity) {
        if (useExternProvider) {
            privacyProvider?.stopChangeListener(activity)
        }
    }

    /**
     * Applies the user's tracking choice to what the app tracks through web content (cookies), as
     * the in-app CCPA switch does.
     */
    fun updateTracking(context: Context, canTrack: Boolean) {
        Timber.i("Privacy: tracking %s", if (canTrack) "accepted" else "refused")
        CustomCookieManager.updateCookiesState(canTrack)
    }
}
