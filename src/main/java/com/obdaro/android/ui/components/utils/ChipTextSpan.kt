/*
 * Replaces a text range with a rounded-rectangle chip. getSize measures the text with a copy of
 * the host paint whose size is shrunk by pad and stores the chip width; draw reuses that width. So
 * draw depends on getSize having run first for the same range. The background uses the host paint,
 * while the text uses the shrunk paint.
 */
package com.obdaro.android.ui.components.utils

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.TextPaint
import android.text.style.ReplacementSpan

class ChipTextSpan(
  private val radius: Float, private val pad: Float, private val textColor: Int,
  var backgroundColor: Int
) : ReplacementSpan() {
  private val textPaint = TextPaint()
  private val bgRect = RectF()
  /**
   * Written by getSize and read by draw; it stays 0 until the first measurement.
   */
  private var chipWidth: Int = 0

  override fun getSize(
    paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?
  ): Int {
    textPaint.set(paint)
    textPaint.textSize = textPaint.textSize - pad
    textPaint.color = textColor
    // For example, text measuring 40 px with pad 6 gives a chip width of 52.
    chipWidth = Math.round(textPaint.measureText(text, start, end) + pad * 2)
    return chipWidth
  }

  override fun draw(
    canvas: Canvas, text: CharSequence, start: Int, end: Int, dx: Float, top: Int,
    y: Int, bottom: Int, paint: Paint
  ) {
    // Centers a font-height rectangle in the line; for example, top 0, bottom 40 and font height
    // 30 give verticalDiff 5, so the rectangle spans 5 to 35.
    val fontHeight = (paint.descent() - paint.ascent())
    val yDiff = bottom - top - fontHeight
    val verticalDiff = yDiff / 2
    // The rectangle's y values start at top plus verticalDiff, so they follow the line's position.
    bgRect.set(dx, top + verticalDiff.toFloat(), chipWidth.toFloat() + dx, top + fontHeight + verticalDiff.toFloat())
    paint.color = backgroundColor
    canvas.drawRoundRect(bgRect, radius, radius, paint)
    //Draw text with extra padding on left
    canvas.drawText(
        text, start,
        end, dx + pad, top + (bottom - top).toFloat() / 2
        - (textPaint.descent() - textPaint.ascent()) / 2 - textPaint.ascent(), textPaint
    )
  }
}
