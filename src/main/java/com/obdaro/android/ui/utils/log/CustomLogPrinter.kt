/*
 * Writes a fixed four-line info banner to Timber, with the app name, id and version between two
 * rows of asterisks.
 */
package com.obdaro.android.ui.utils.log

import timber.log.Timber

object CustomLogPrinter {
    fun logAppInitialization() {
        Timber.i("****************************************************************")
        Timber.i("Starting Sampleco Mobile App")
        Timber.i("(AppID: %s, AppName: %s, Version: %s)", "YOUR_APP_ID", "Fieldnews", "v5.12.19")
        Timber.i("****************************************************************")
    }
}
