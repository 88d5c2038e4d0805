package com.ixrotor.android.mln.measurement

import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager
import java.util.Locale

/**
 * The app facts a hit carries: version name, label, the user's language and the screen size in
 * dp ("360x640").
 */
internal fun Context.getAppVersion(): String =
    packageManager.getPackageInfo(packageName, 0).versionName ?: ""

internal fun Context.getAppName(): String =
    applicationInfo.loadLabel(packageManager).toString()

internal fun Context.getCurrentLocale(): Locale =
    resources.configuration.locales[0]

@Suppress("DEPRECATION")
internal fun WindowManager.getDpResolution(): String {
    val metrics = DisplayMetrics()
    defaultDisplay.getMetrics(metrics)
    return "${(metrics.widthPixels / metrics.density).toInt()}x${(metrics.heightPixels / metrics.density).toInt()}"
}
