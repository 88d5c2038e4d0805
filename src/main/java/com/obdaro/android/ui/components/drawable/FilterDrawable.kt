/*
 * Draws the source into an offscreen layer whose paint carries this drawable's own filter and
 * alpha, so both apply to the source's finished image. The source's own filter is left alone. The
 * setter and onBoundsChange keep the source's bounds equal to this drawable's, and the intrinsic
 * size is taken from the source.
 */
package com.obdaro.android.ui.components.drawable

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable

/**
 * Draws [sourceDrawable] through a colour filter of its own, on top of whatever filter the source
 * carries, so the source can still be tinted separately.
 */
class FilterDrawable(filter: ColorFilter) : Drawable() {
    private val paint = Paint().apply { colorFilter = filter }

    var sourceDrawable: Drawable? = null
        set(value) {
            field = value
            // A new source takes the current bounds at once, because onBoundsChange runs only on
            // later bound changes.
            value?.bounds = bounds
            invalidateSelf()
        }

    override fun draw(canvas: Canvas) {
        val source = sourceDrawable ?: return
        // Everything drawn until restoreToCount is composited through paint, so the filter and
        // alpha act on the whole source image rather than on each of its draw calls.
        val saveCount = canvas.saveLayer(bounds.left.toFloat(), bounds.top.toFloat(), bounds.right.toFloat(),
            bounds.bottom.toFloat(), paint)
        source.draw(canvas)
        canvas.restoreToCount(saveCount)
    }

    override fun onBoundsChange(bounds: Rect) {
        sourceDrawable?.bounds = bounds
    }

    /**
     * -1 is Drawable's value for no intrinsic size, used while no source is set.
     */
    override fun getIntrinsicWidth(): Int = sourceDrawable?.intrinsicWidth ?: -1

    override fun getIntrinsicHeight(): Int = sourceDrawable?.intrinsicHeight ?: -1

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    /**
     * Replaces the filter given to the constructor; null removes filtering altogether.
     */
    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
