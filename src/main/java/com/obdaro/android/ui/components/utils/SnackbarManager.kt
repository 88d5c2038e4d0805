package com.obdaro.android.ui.components.utils

import com.google.android.material.snackbar.Snackbar
import kotlin.properties.Delegates

/**
 * A class which wraps a [snackbar] and allows showing it with different text via the [show]
 * functions. If the snackbar is already showing when a new request to show it is received, only
 * its text is updated.
 */
class SnackbarManager(val snackbar: Snackbar) {

    /**
     * The observer only calls show or dismiss when the wanted state differs from the snackbar's
     * live state, so repeated show calls just swap the text.
     */
    private var showing by Delegates.observable(snackbar.isShownOrQueued) { _, _, newShowing ->
        if (newShowing != snackbar.isShownOrQueued) {
            if (newShowing) snackbar.show() else snackbar.dismiss()
        }
    }

    fun show(messageId: Int) {
        snackbar.setText(messageId)
        showing = true
    }

    fun show(message: CharSequence) {
        snackbar.setText(message)
        showing = true
    }

    fun show(message: String) {
        snackbar.setText(message)
        showing = true
    }

    /**
     * Setting false only dismisses if the snackbar is currently shown or queued.
     */
    fun dismiss() {
        showing = false
    }
}
