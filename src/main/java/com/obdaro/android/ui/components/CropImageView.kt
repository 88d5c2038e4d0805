/*
 * Shows a remotely loaded image at the full view width, with a height set by a height-to-width
 * ratio, and aligns it vertically by an optional crop gravity. loadImage records the requested
 * image in loadedImage. If the view has no measured size yet, it sets isLoadDeferred and forces a
 * layout so that onLayout issues the Picasso request once a width exists. onMeasure derives the
 * height from the image ratio and previewRatio, blended by previewPercent. onDraw rebuilds
 * scaleMatrix on each draw to fit the drawable's width and offset it vertically.
 */
package com.obdaro.android.ui.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.obdaro.android.mln.R
import com.ixrotor.android.mln.kotlin.extensions.styledAttributes
import com.squareup.picasso.Picasso
import kotlin.properties.Delegates

class CropImageView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyle: Int = 0) :
    AppCompatImageView(context, attributeSet, defStyle) {

    /**
     * Value equality of this data class lets loadImage skip a request identical to the current
     * one.
     */
    private data class ImageInfo(val url: String, val ratio: Float, val cropGravity: Int?)

    // properties
    var previewRatio: Float by Delegates.observable(7f / 11f) { _, old, new -> if (old != new) requestLayout() }
    /**
     * Fraction that moves the measured ratio from the image ratio toward previewRatio; changing it
     * or previewRatio re-measures the view.
     */
    var previewPercent: Float by Delegates.observable(0f) { _, old, new -> if (old != new) requestLayout() }
    private var loadedImage: ImageInfo? = null
    /**
     * Set when an image was chosen before the view had a size; requestImage and clearImage reset
     * it.
     */
    private var isLoadDeferred = false
    private val scaleMatrix = Matrix()

    init {
        attributeSet.styledAttributes(context, R.styleable.CropImageView) {
            previewRatio = getFloat(0, previewRatio)
        }
        // MATRIX scale type makes the view draw through imageMatrix, which onDraw sets.
        scaleType = ImageView.ScaleType.MATRIX
    }

    // methods
    fun loadImage(url: String, heightToWidthRatio: Float? = null, loadGravity: Int? = null) {
        val newImage = ImageInfo(url, heightToWidthRatio ?: previewRatio, loadGravity)
        if (loadedImage != newImage) {
            // Cancels any pending request for this view and drops the old drawable before the new
            // image is recorded.
            clearImage()
            loadedImage = newImage
            when {
            (measuredWidth != 0 && measuredHeight != 0) -> requestImage(newImage)
                else -> {
                    // not measured yet; onLayout performs the request
                    isLoadDeferred = true
                    // Marks the view to be laid out again on the next layout pass.
                    forceLayout()
                }
            }
        }
    }

    fun clearImage() {
        isLoadDeferred = false
        loadedImage = null
        Picasso.get().cancelRequest(this)
        setImageDrawable(null)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val ratio = loadedImage?.ratio ?: previewRatio
        val maximumRatio = ratio + (previewRatio - ratio) * previewPercent
        // The result never exceeds the image ratio: ratio 1.0, previewRatio 0.5 and previewPercent
        // 0.5 give maximumRatio 0.75, so a 400 px wide view measures 300 px high; a previewRatio
        // above the ratio is capped back to the ratio.
        val activeRatio = maximumRatio.coerceAtMost(ratio)
        setMeasuredDimension(measuredWidth, (measuredWidth * activeRatio).toInt())
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Only a deferred load is issued here, and only once a width exists, so later layouts do
        // not reload.
        loadedImage?.also { if (isLoadDeferred && measuredWidth > 0) requestImage(it) }
    }

    private fun requestImage(imageInfo: ImageInfo) {
        isLoadDeferred = false
        Picasso.get().load(imageInfo.url).also { creator ->
            creator.resize(measuredWidth, (measuredWidth * imageInfo.ratio).toInt())
            creator.placeholder(ContextCompat.getDrawable(context, com.newssynergy.farm.R.drawable.image_placeholder)!!)
            imageInfo.cropGravity?.also { creator.centerCrop(it) }
        }.into(this)
    }

    override fun onDraw(canvas: Canvas) {
        scaleMatrix.reset()
        drawable?.also {
            // Fits the drawable to the content width: 400 px of content over a 200 px wide
            // drawable gives scale 2.
            val scale = (measuredWidth - paddingLeft - paddingRight).toFloat() / it.intrinsicWidth
            scaleMatrix.postScale(scale, scale)
            loadedImage?.cropGravity?.also { scheme ->
                val height = it.intrinsicHeight * scale
                // Leftover vertical space, negative when the scaled image is taller than the
                // content area; BOTTOM shifts by all of it, CENTER_VERTICAL by half, and other
                // gravities keep the top edge aligned.
                val heightBuffer = measuredHeight - paddingTop - paddingBottom - height
                val yValue = when (scheme and Gravity.VERTICAL_GRAVITY_MASK) {
                    Gravity.BOTTOM -> heightBuffer
                    Gravity.CENTER_VERTICAL -> heightBuffer / 2
                    else -> 0f
                }
                scaleMatrix.postTranslate(0f, yValue)
            }
        }
        imageMatrix = scaleMatrix
        super.onDraw(canvas)
    }

    companion object {
        private const val NO_IMAGE_RES: Int = 0
    }
}
