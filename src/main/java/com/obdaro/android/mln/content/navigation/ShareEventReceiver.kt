/*
 * Records which app a user picked from the system share chooser as an analytics event. The chooser
 * broadcasts this receiver an intent whose chosen-component extra names the target app; its
 * package name is reduced to a share label by mapPackageName. Only a non-null label sends an
 * event, so a missing or empty package name sends nothing.
 */
package com.obdaro.android.mln.content.navigation

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import com.obdaro.android.domain.analytics.CustomEventDataMapper
import com.obdaro.android.domain.analytics.TrackEventUseCase

class ShareEventReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // API 33 and later take the typed getParcelableExtra overload, and older versions fall
        // back to the deprecated form; a null intent or absent extra yields a null package name.
        val packageName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent?.getParcelableExtra(
                "android.intent.extra.CHOSEN_COMPONENT",
                ComponentName::class.java
            )
        } else {
            @Suppress("DEPRECATION")
            intent?.getParcelableExtra<ComponentName>("android.intent.extra.CHOSEN_COMPONENT")
        }?.packageName

        mapPackageName(packageName)?.let { mappedPackageName ->
            TrackEventUseCase().invoke(
                CustomEventDataMapper.mapShareEvent(
                    "share",
                    mappedPackageName
                )
            )
        }
    }

    /**
     * The Gmail and Outlook exact matches are checked first. Any package containing
     * "com.facebook", such as "com.facebook.katana", maps to share_via_facebook. Other non-empty
     * packages map to the plain "share" label.
     */
    private fun mapPackageName(packageName: String?): String? =
        packageName?.takeIf { it.isNotEmpty() }?.let {
            when {
                it == "com.google.android.gm" || it == "com.microsoft.office.outlook" -> "share_via_email"
                it.contains("com.facebook") -> "share_via_facebook"
                it == "com.twitter.android" -> "share_via_twitter"
                else -> "share"
            }
        }
}
