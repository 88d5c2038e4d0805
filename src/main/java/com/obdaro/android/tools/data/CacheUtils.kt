package com.obdaro.android.tools.data

import android.content.Context
import java.io.File
import java.io.IOException

object CacheUtils {
    /**
     * A named folder in the app's internal cache directory, made if missing.
     */
    @JvmStatic
    fun getInternalCacheDir(context: Context, name: String): File = File(context.cacheDir, name).apply { mkdirs() }

    /**
     * Deletes everything in the named cache folder, keeping the folder.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun clearCacheDir(context: Context, name: String) {
        val dir = getInternalCacheDir(context, name)
        dir.listFiles()?.forEach {
            if (!it.deleteRecursively()) throw IOException("Unable to delete $it")
        }
    }
}
