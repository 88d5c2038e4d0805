package com.obdaro.android.data.ads.mediation

import android.content.Context
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager

object AdUtils {
    @JvmField
    val googleRDPKey = "rdp"
    const val kGoogleNpaKey = "npa"
    @JvmField
    val a9PrivacyKey = "aps_privacy"
    @JvmField
    val a9IABKey = "aps_privacy"
    @JvmField
    val googleIABKey = "IABUSPrivacy_String"
    @JvmField
    val vastIABKey = "us_privacy"

    /*
     * Returns whether ad tracking is permitted by the user
     */
    @JvmStatic
    fun canTrack(context: Context): Boolean {
        return Persistence.getCcpaCanTrack(AppStateManager.getSharedPreferences(context), context)
    }

    /*
     * Returns whether ccpa is enabled
     */
    @JvmStatic
    fun hasPolicyControlOption(): Boolean {
        // Return true if CCPA is being used.
        val ccpaModule = ModuleManager.complianceModule.ccpaConfig
        return ccpaModule.isLive
    }

    /*
     * You will need to set your privacy String based on the user's selections
     */

    @JvmStatic
    fun getGoogleRDPValue(context: Context): Int {
        // 1 restricts data processing; it drops to 0 only when the user permits tracking.
        var result = 1
        if (canTrack(context)) {
            result = 0
        }
        return result
    }

    @JvmStatic
    fun getA9PrivacyString(context: Context): String {
        // Three chars: version "1", whether CCPA is live (Y/N), then opt-out, which is "Y" when
        // tracking is not allowed; e.g. live and tracking allowed gives "1YN".
        return "1" + (if (hasPolicyControlOption()) "Y" else "N") + if (canTrack(context)) "N" else "Y"
    }

    @JvmStatic
    fun getIABUSPrivacyString(context: Context): String {
        // Same as the A9 string plus a fixed fourth char "Y"; e.g. live with no tracking gives
        // "1YYY".
        return "1" + (if (hasPolicyControlOption()) "Y" else "N") + (if (canTrack(context)) "N" else "Y") + "Y"
    }

}
