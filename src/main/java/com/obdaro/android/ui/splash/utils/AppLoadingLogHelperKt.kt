/*
 * Trace line format: elapsed time padded to six columns, then the message.
 */
package com.obdaro.android.ui.splash.utils

internal const val MSG_FORMAT = "[%6d] %s"
