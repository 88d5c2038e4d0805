package com.obdaro.android.data.privacymanager

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity

/**
 * An external consent management provider: it owns the privacy settings screen and tells the app
 * when the user's consent changes.
 */
interface PrivacyManagementProviderRepository {

    fun showSettingsScreen(activity: AppCompatActivity)

    /**
     * The listener gets true when the user accepts tracking and false when they refuse it.
     */
    fun startChangeListener(activity: Activity, listener: (Boolean) -> Unit)

    fun stopChangeListener(activity: Activity)
}
