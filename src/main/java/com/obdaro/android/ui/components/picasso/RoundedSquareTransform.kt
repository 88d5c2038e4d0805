/*
 * A Picasso transformation that copies the centre square of the image and paints it through a
 * bitmap shader into a rounded rectangle on a new bitmap, then recycles the inputs.
 */
package com.obdaro.android.ui.components.picasso

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.squareup.picasso.Transformation

/**
 * Crops the centre square of the image and rounds its corners by a tenth of its side.
 */
class RoundedSquareTransform : Transformation {
    override fun transform(source: Bitmap): Bitmap {
        val size = minOf(source.width, source.height)
        // The offsets centre the crop: for a 400×300 image, size is 300, x starts at 50 and y at
        // 0.
        val square = Bitmap.createBitmap(source, (source.width - size) / 2, (source.height - size) / 2, size, size)
        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        val radius = size / 10f
        Canvas(output).drawRoundRect(RectF(0f, 0f, size.toFloat(), size.toFloat()), radius, radius, paint)
        // When the crop covers the whole bitmap, createBitmap can return the source itself, so it
        // is recycled once, on the next line.
        if (square != source) square.recycle()
        source.recycle()
        return output
    }

    /**
     * The transform takes no parameters, so one fixed key serves every instance.
     */
    override fun key(): String = "RoundedSquareTransform"
}
