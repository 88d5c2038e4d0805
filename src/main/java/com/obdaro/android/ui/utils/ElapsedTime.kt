/*
 * Shares one Guava stopwatch across the process: clearTime restarts it, and time reports elapsed
 * milliseconds, or -1 before the first clearTime.
 */
package com.obdaro.android.ui.utils

import com.google.common.base.Stopwatch

import java.util.concurrent.TimeUnit

object ElapsedTime {
    private val loadingStopwatch = Stopwatch.createUnstarted()

    fun clearTime() {
        loadingStopwatch.reset().start()
    }

    /**
     * Renaming the JVM getter to timeValue keeps it from clashing with the explicit getTime()
     * function below.
     */
    @get:JvmName("timeValue")
    val time: Long
        get() = if (loadingStopwatch.isRunning) loadingStopwatch.elapsed(TimeUnit.MILLISECONDS) else -1L

    fun getTime() = time
}
