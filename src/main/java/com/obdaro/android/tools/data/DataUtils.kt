package com.obdaro.android.tools.data

import com.google.gson.Gson
import com.newssynergy.farm.BuildConfig

object DataUtils {
    private val gson = Gson()

    @JvmStatic
    fun gson(): Gson = gson

    /**
     * Compares a dotted version such as "5.12" with the app's version, part by part as numbers
     * (missing or non-numeric parts count as 0): negative when [version] is older, 0 when equal,
     * positive when newer.
     */
    @JvmStatic
    fun compareToCurrentAppVersion(version: String): Int = compareVersions(version, BuildConfig.VERSION_NAME)

    private fun compareVersions(first: String, second: String): Int {
        val a = first.trim().split('.').map { it.toIntOrNull() ?: 0 }
        val b = second.trim().split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val diff = a.getOrElse(i) { 0 }.compareTo(b.getOrElse(i) { 0 })
            if (diff != 0) return diff
        }
        return 0
    }
}
