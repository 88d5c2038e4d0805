/*
 * Converts a dp count to pixels by scaling with screen density over 160.
 */
package com.obdaro.android.ui.utils.extensions

import android.content.Context

/**
 * Integer division truncates, so 3 at 240 dpi gives 720 / 160 = 4.
 */
fun Int.toPx(context: Context): Int {
    return this * context.resources.displayMetrics.densityDpi / 160
}
