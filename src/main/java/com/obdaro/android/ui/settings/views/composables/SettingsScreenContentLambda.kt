/*
 * Captures every argument of a SettingsScreenContent call so that call can be repeated later with
 * a fresh Composer and flags. The class is a Function2 taking a composer and an Int, so it can be
 * passed wherever such a two-argument composable callback is expected.
 */
package com.obdaro.android.ui.settings.views.composables

import androidx.compose.runtime.Composer

import com.obdaro.android.ui.settings.viewmodel.SettingsViewModel

/**
 *  Recomposition callback that forwards the captured arguments to SettingsScreenContent.
 */
class SettingsScreenContentLambda (
    val model: SettingsViewModel,
    val pushChecked: Boolean,
    val photoLibrarySwitch: Boolean,
    val cameraSwitch: Boolean,
    val acknowledgeLicenseClicked: () -> Unit,
    val privacyPolicyButtonClicked: () -> Unit,
    val updatePrivacySettingsButtonClicked: () -> Unit,
    val onAlertSetupClicked: () -> Unit,
    val onNotificationFilterPopupVisible: () -> Unit,
    val onDebugMenuClicked: () -> Unit,
    val backNavButtonClicked: () -> Unit,
    val updateResult: Int,
    val changed: Int,
    val changed1: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Only composer and flags come from the caller. Every other value, including changed and
     * changed1, is the one captured at construction, so a repeat sees the same model, switch
     * states, callbacks and updateResult as the call that built it.
     */
    override fun invoke(composer: Composer, flags: Int) {
        return SettingsScreenContent(
            model,
            pushChecked,
            photoLibrarySwitch,
            cameraSwitch,
            acknowledgeLicenseClicked,
            privacyPolicyButtonClicked,
            updatePrivacySettingsButtonClicked,
            onAlertSetupClicked,
            onNotificationFilterPopupVisible,
            onDebugMenuClicked,
            backNavButtonClicked,
            updateResult,
            changed,
            changed1,
            composer,
            flags,
        )
    }
}
