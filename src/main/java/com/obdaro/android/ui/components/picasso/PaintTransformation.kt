/*
 * The factories build a single Paint with a clamped alpha or a colour filter. The alpha and filter
 * properties write straight through to that Paint, so changing them alters both later transforms
 * and the cache key. transform allocates a same-sized bitmap, draws the source through the paint
 * and recycles the source.
 */
package com.obdaro.android.ui.components.picasso

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter

import com.squareup.picasso.Transformation

import kotlin.jvm.JvmStatic

/**
 * Transformation that redraws every pixel of a bitmap through a [Paint], applying its alpha and
 * color filter, without using [Bitmap.copy] to change the config. The output bitmap is always
 * argb_8888.
 */
class PaintTransformation constructor(val paint: Paint) : Transformation {

  companion object {

    @JvmStatic
    fun withAlpha(alpha: Int): PaintTransformation {
      val paint = Paint()
      // Clamps to 0..255, so 300 becomes 255 and -5 becomes 0.
      paint.alpha = Math.max(0, Math.min(alpha, 0xFF))
      return PaintTransformation(paint)
    }

    @JvmStatic
    fun withAlpha(alpha: Float): PaintTransformation {
      // Maps a 0..1 fraction by truncation, so 0.5f gives 127; out-of-range results are then
      // clamped by the Int overload.
      return withAlpha((alpha * 255).toInt())
    }

    @JvmStatic
    fun withFilter(filter: ColorFilter): PaintTransformation {
      val paint = Paint()
      paint.colorFilter = filter
      return PaintTransformation(paint)
    }

    @JvmStatic
    fun withFilter(color: Int, mode: PorterDuff.Mode): PaintTransformation {
      return withFilter(PorterDuffColorFilter(color, mode))
    }
  }

  var alpha: Int
    get() = paint.alpha
    set(value) {
      paint.alpha = value
    }

  var filter: ColorFilter?
    get() = paint.colorFilter
    set(value) {
      paint.colorFilter = value
    }

  /**
   * Built from the filter's hashCode, or the text null when there is no filter, plus alpha, so
   * differently configured instances cache separately.
   */
  override fun key() = "PaintTransformation-${paint.colorFilter?.hashCode()}-${paint.alpha}"

  override fun transform(source: Bitmap?): Bitmap {
    if (source == null) {
      throw IllegalStateException("Unable to transform null source bitmap")
    }
    val bitmap = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
    Canvas(bitmap).drawBitmap(source, 0f, 0f, paint)
    // A new bitmap is always returned, so the source is recycled as Picasso's Transformation
    // contract expects.
    source.recycle()
    return bitmap
  }
}
