/*
 * Turns WebView cookie acceptance on or off globally through CookieManager. loadCookiesState reads
 * the stored tracking flag from the app's shared preferences and applies it through
 * updateCookiesState.
 */
package com.obdaro.android.ui.utils

import android.content.Context
import android.webkit.CookieManager

import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.ui.application.AppStateManager

import timber.log.Timber

object CustomCookieManager {
    private val kClassTag = CustomCookieManager::class.java

    fun updateCookiesState(isTrackingEnabled: Boolean): Boolean {
        Timber.d("$kClassTag: tracking enabled $isTrackingEnabled")
        CookieManager.getInstance().setAcceptCookie(isTrackingEnabled)
        // Always returns true, whatever the flag was.
        return true
    }

    fun loadCookiesState(context: Context) {
        val sharedPrefs = AppStateManager.getSharedPreferences(context)
        val canTrack = Persistence.getCcpaCanTrack(sharedPrefs, context)
        updateCookiesState(canTrack)
    }
}
