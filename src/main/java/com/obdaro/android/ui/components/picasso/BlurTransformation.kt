/*
 * Scales the source bitmap by one factor on both axes through a Matrix and returns the result as a
 * Picasso transformation. The source is recycled only when a separate bitmap was produced.
 */
package com.obdaro.android.ui.components.picasso

import android.graphics.Bitmap
import android.graphics.Matrix

import com.squareup.picasso.Transformation

class BlurTransformation(private val radius: Float, private val scale: Float) : Transformation {
  override fun transform(source: Bitmap): Bitmap {
    val width = source.width
    val height = source.height
    // The bitmap is scaled by the given scale in both axes.
    val matrix = Matrix()
    matrix.setScale(scale, scale)
    var createBitmap: Bitmap =
        Bitmap.createBitmap(source, 0, 0, width, height, matrix, false)
    // createBitmap can return the source itself, for example at scale 1f, and recycling it then
    // would destroy the returned bitmap.
    if (createBitmap != source) {
      source.recycle()
    }
    return createBitmap
  }

  /**
   * Copies into a mutable bitmap of the wanted config and recycles the input only when the configs
   * differ; otherwise the input comes back unchanged.
   */
  private fun configBitmap(bitmap: Bitmap, config: Bitmap.Config): Bitmap {
    var result = bitmap
    if (bitmap.config != config) {
      result = bitmap.copy(config, true)
      bitmap.recycle() // avoid leaking memory here
    }
    return result
  }

  override fun key(): String {
    return "BlurTransformation-$radius-$scale-${Math.random()}"
  }

}
