/*
 * Dismisses any visible snackbar, then shows a countdown message built from the click count.
 */
package com.obdaro.android.ui.settings.views.composables

import androidx.compose.material.SnackbarHostState

suspend fun showDebugModeSnackBar(
    snackBarHostState: SnackbarHostState,
    debugModeSnackBarText: String,
    appVersionClicks: Int
) {
    snackBarHostState.currentSnackbarData?.dismiss()
    // Fills the format text with the number of clicks left out of seven, e.g. 3 clicks formats as
    // 4.
    val message = String.format(debugModeSnackBarText, 7 - appVersionClicks)
    snackBarHostState.showSnackbar(
        message = message
    )
}
