/*
 * Forwards Timber log calls to Sentry as breadcrumbs. Each call at INFO priority or higher becomes
 * a breadcrumb carrying the message, the current time and a Sentry level mapped from the Android
 * priority, and it is handed to SentryManager.
 */
package com.obdaro.android.mln.session.sentry

import android.util.Log.DEBUG
import android.util.Log.ERROR
import android.util.Log.INFO
import android.util.Log.VERBOSE
import android.util.Log.WARN
import io.sentry.event.Breadcrumb
import io.sentry.event.BreadcrumbBuilder
import java.util.Date
import timber.log.Timber

class SenTree : Timber.Tree() {

    /**
     * Priorities outside the five listed, such as ASSERT, fall back to INFO, while VERBOSE and
     * DEBUG both map to DEBUG.
     */
    private fun getSentryLevelForLogLevel(logLevel: Int): Breadcrumb.Level {
        when (logLevel) {
            VERBOSE -> return Breadcrumb.Level.DEBUG
            DEBUG -> return Breadcrumb.Level.DEBUG
            INFO -> return Breadcrumb.Level.INFO
            WARN -> return Breadcrumb.Level.WARNING
            ERROR -> return Breadcrumb.Level.ERROR
            else -> return Breadcrumb.Level.INFO
        }
    }

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // Only info and above become breadcrumbs.
        if (priority > DEBUG) {
            val breadcrumb = BreadcrumbBuilder()
                    .setLevel(getSentryLevelForLogLevel(priority))
                    .setMessage(message)
                    .setTimestamp(Date())
                    .build()
            SentryManager.addBreadcrumb(breadcrumb)
        }
    }
}
