package com.ixrotor.android.mln.kotlin.extensions

import com.obdaro.android.ui.components.utils.MeasureUtils

object Measure {
    /**
     * The size to report for a wanted [size] under [measureSpec]: the spec's size when exact, at
     * most it when AT_MOST, the wanted size when unspecified.
     */
    @JvmStatic
    fun clamp(measureSpec: Int, size: Int): Int = MeasureUtils.clampToSpec(size, measureSpec)

    @JvmName("clampSpec")
    fun Int.clamp(size: Int): Int = clamp(this, size)
}
