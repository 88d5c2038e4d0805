/*
 * Stores an optional fallback web address in an Intent extra and, when the opened screen has no
 * content, shows that address in a Custom Tab coloured with the app's toolbar and status colours
 * before closing the activity. addFallback has to run on the intent before it starts the activity,
 * because handleMissingContent reads the extra back from activity.intent.
 */
package com.obdaro.android.ui.navigation

import android.app.Activity
import android.content.Intent
import android.net.Uri

import androidx.browser.customtabs.CustomTabsIntent

import com.obdaro.android.ui.application.AppStateManager
import com.newssynergy.farm.R

import kotlin.jvm.JvmStatic

import timber.log.Timber

object ContentFallbackHandler {
    private const val EXTRA_FALLBACK_URL = "ContentFallbackHandler.EXTRA_FALLBACK_URL"

    /**
     * Sets an extra (which is namespaced here) with a fallback URL
     */
    @JvmStatic
    fun addFallback(intent: Intent, url: String?) = intent.apply {
        putExtra(EXTRA_FALLBACK_URL, url)
    }

    /**
     * Opens the fallback url as a custom tab, if there is one, then closes the current activity
     */
    @JvmStatic
    fun handleMissingContent(activity: Activity) {
        // With no fallback extra, no tab is opened, but the activity is still finished below.
        activity.intent.getStringExtra(EXTRA_FALLBACK_URL)?.let { fallbackUrl ->
            fallbackUrl.run {
                Timber.v("Showing missing content via url %s", fallbackUrl)
                val appThemeTinter = AppStateManager.appThemeTinter

                CustomTabsIntent.Builder()
                    .addDefaultShareMenuItem()
                    .enableUrlBarHiding()
                    .setToolbarColor(appThemeTinter.toolbarColor)
                    .setSecondaryToolbarColor(appThemeTinter.statusColor)
                    .setShowTitle(false)
                    .setStartAnimations(activity, 0, 0)
                    .setExitAnimations(activity, 0, R.anim.activity_slide_out)
                    .build().apply {
                        // this@run is the fallback URL string, which run takes as its receiver.
                        launchUrl(activity, Uri.parse(this@run))
                    }
            }
        }
        activity.finish()
    }
}
