package com.obdaro.android.data.privacymanager.onetrust

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import com.obdaro.android.data.privacymanager.PrivacyManagementProviderRepository
import timber.log.Timber

/**
 * The OneTrust consent provider. The OneTrust SDK is not part of this build, so there is no
 * external provider to show or to listen to: the settings screen is not shown and consent never
 * changes through it (GetPrivacyManagerUseCase hands out no provider either).
 */
class OneTrustRepository : PrivacyManagementProviderRepository {

    override fun showSettingsScreen(activity: AppCompatActivity) {
        Timber.w("OneTrust: no external privacy provider in this build, nothing to show")
    }

    override fun startChangeListener(activity: Activity, listener: (Boolean) -> Unit) {
        Timber.d("OneTrust: no external privacy provider in this build, no consent changes to listen to")
    }

    override fun stopChangeListener(activity: Activity) {}
}
