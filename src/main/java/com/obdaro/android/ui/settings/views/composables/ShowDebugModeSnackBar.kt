package com.obdaro.android.ui.settings.views.composables

import androidx.compose.material.SnackbarHostState
import kotlin.jvm.internal.Ref

suspend fun showDebugModeSnackBar(
    snackBarHostState: SnackbarHostState,
    debugModeSnackBarText: String,
    appVersionClicks: Ref.IntRef
) {
    // Any visible snackbar is dismissed first so the new count replaces it at once instead of
    // queuing behind it.
    snackBarHostState.currentSnackbarData?.dismiss()
    // Remaining clicks are seven minus clicks so far, e.g. 4 clicks gives 3; the text needs one
    // integer placeholder.
    val message = String.format(debugModeSnackBarText, 7 - appVersionClicks.element)
    snackBarHostState.showSnackbar(
        message = message
    )
}
