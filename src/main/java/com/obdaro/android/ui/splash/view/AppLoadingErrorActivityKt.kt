/*
 * Extra keys that carry the error count and message to the error screen.
 */
package com.obdaro.android.ui.splash.view

const val kErrorCount = "error_count"
const val kErrorMessage = "error_message"
