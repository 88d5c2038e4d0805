/*
 * Dismisses any snackbar already showing, then shows the given text and suspends until it is
 * dismissed or times out.
 */
package com.obdaro.android.ui.settings.views.composables

import androidx.compose.material.SnackbarHostState

suspend fun showDebugModeEnabledSnackBar(
    snackBarHostState: SnackbarHostState,
    debugModeEnabledText: String
) {
    snackBarHostState.currentSnackbarData?.dismiss()
    snackBarHostState.showSnackbar(message = debugModeEnabledText)
}
