/*
 * Supplies a PrivacyManager, which on every call is constructed from false and null.
 */
package com.obdaro.android.domain

import android.content.Context

import com.obdaro.android.data.privacymanager.PrivacyManager
import com.obdaro.mlndata.content.warden.ContentWarden

object GetPrivacyManagerUseCase {
    fun init(
        context: Context,
        contentWarden: ContentWarden,
        forcePrivacyManagerDisabling: Boolean = false
    ): PrivacyManager {
        return PrivacyManager(false, null)
    }
}
