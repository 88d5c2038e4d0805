package com.obdaro.android.tools.data

import android.os.Looper

object Preconditions {
    /**
     * @throws IllegalStateException when not called on the main thread.
     */
    @JvmStatic
    fun checkOnMainThread() = check(Looper.myLooper() == Looper.getMainLooper()) {
        "Must be called on the main thread, not ${Thread.currentThread().name}"
    }
}
