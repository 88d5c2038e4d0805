/*
 * An image view that sizes itself from a height-to-width ratio and loads a remote image with
 * Picasso, resized to exactly that size. The target size needs a measured view, so a load
 * requested before the first measure is stored as deferredImage. onMeasure applies the loaded or
 * deferred ratio, and onLayout then runs the deferred load. After any load step, at most one of
 * loadedImage and deferredImage is set, and clearImage resets both and cancels the pending
 * request.
 */
package com.obdaro.android.ui.components

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

import com.obdaro.android.mln.R
import com.ixrotor.android.mln.kotlin.extensions.styledAttributes
import com.squareup.picasso.Picasso

class AspectImageView @JvmOverloads constructor(
        context: Context, attributeSet: AttributeSet? = null, defStyle: Int = 0
) : AppCompatImageView(context, attributeSet, defStyle) {

    data class ImageInfo(
            val url: String,
            val ratio: Float
    )

    private var loadedImage: ImageInfo? = null
    private var deferredImage: ImageInfo? = null

    var placeholder: Int = 0

    private var constrainHeight: Boolean = true
    private var defaultRatio: Float = 0.5625f

    init {
        // Attributes are read by position in the styleable: constrainHeight, defaultRatio, then
        // the placeholder resource. By default the height follows the width at 0.5625, so a width
        // of 1080 gives a height of 607.
        attributeSet.styledAttributes(context, R.styleable.AspectImageView) {
            constrainHeight = getBoolean(0, constrainHeight)
            defaultRatio = getFloat(1, defaultRatio)
            placeholder = getResourceId(2, 0)
        }
        scaleType = ScaleType.CENTER_CROP
    }

    @JvmOverloads
    fun loadImage(url: String, heightToWidthRatio: Float? = null) {
        val ratio = heightToWidthRatio ?: defaultRatio
        // The same url and ratio already loaded means nothing changes, so no reload or layout
        // happens.
        loadedImage?.let {
            if (it.url == url && it.ratio == ratio) {
                return
            }
        }
        clearImage()
        loadImageInternal(ImageInfo(url, ratio))
        // Makes onMeasure apply the new ratio, and for a deferred load brings the onLayout call
        // that starts it.
        requestLayout()
    }

    fun clearImage() {
        loadedImage = null
        deferredImage = null
        Picasso.get().cancelRequest(this)
        setImageDrawable(null)
    }

    private fun deferImageLoad(info: ImageInfo) {
        deferredImage = info
        loadedImage = null
        Picasso.get().cancelRequest(this)
        // Marks the view for layout so the next pass reaches onLayout and picks up the deferred
        // image.
        forceLayout()
    }

    private fun loadImageInternal(info: ImageInfo) {
        // Before the first measure the size is unknown, so the load waits for onLayout.
        if (measuredWidth == 0 && measuredHeight == 0) {
            deferImageLoad(info)
        } else {
            deferredImage = null
            loadedImage = info

            // For example, a width of 400 at ratio 0.75 resizes to 400x300; with constrainHeight
            // false and a height of 300, the width becomes 400.
            val (width, height) = if (constrainHeight) {
                measuredWidth to (measuredWidth * info.ratio).toInt()
            } else {
                (measuredHeight / info.ratio).toInt() to measuredHeight
            }

            Picasso.get()
                    .load(info.url)
                    .resize(width, height)
                    .centerCrop()
                    .apply {
                        if (placeholder > 0) {
                            placeholder(placeholder)
                        } else {
                            noPlaceholder()
                        }
                    }.into(this)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Starts from the spec sizes, then overrides the constrained side. The deferred ratio
        // counts too, so the view has its final size before its image loads.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec))
        (loadedImage ?: deferredImage)?.ratio?.let {
            if (constrainHeight) {
                val height = (measuredWidth * it).toInt()
                setMeasuredDimension(measuredWidth, height)
            } else {
                val width = (measuredHeight / it).toInt()
                setMeasuredDimension(width, measuredHeight)
            }
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Finishes a deferred load once layout has given the view a size; if it is still 0x0, the
        // load is deferred again.
        deferredImage?.let {
            loadImageInternal(it)
        }
    }
}
