/*
 * Buffers Timber logs of INFO priority and above in a synchronized in-memory list, each line
 * stamped with ElapsedTime through MSG_FORMAT, with any throwable's stack trace added after a
 * separator line. getTrace hands out an immutable copy, so callers can read it while logging
 * continues, and clear empties the buffer.
 */
package com.obdaro.android.ui.splash.utils

import android.util.Log
import com.obdaro.android.ui.utils.ElapsedTime
import com.google.common.collect.ImmutableList
import java.io.PrintWriter
import java.io.StringWriter
import java.util.ArrayList
import java.util.Collections
import java.util.Locale
import timber.log.Timber

class AppLoadingLogHelper : Timber.Tree() {
    private val traceLog: MutableList<String> = Collections.synchronizedList(ArrayList(32))

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        if (priority < Log.INFO)
            return
        traceLog.add(String.format(Locale.getDefault(),MSG_FORMAT, ElapsedTime.getTime(), message))
        if (t != null) {
            val sw = StringWriter()
            val pw = PrintWriter(sw)
            t.printStackTrace(pw)
            traceLog.add("--------------- Exception --------------")
            traceLog.add(sw.toString())
        }
    }

    fun clear() = traceLog.clear()

    fun getTrace(): Iterable<String> = ImmutableList.copyOf(traceLog)
}
