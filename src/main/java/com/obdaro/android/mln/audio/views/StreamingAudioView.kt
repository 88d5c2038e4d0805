/*
 * A FrameLayout that shows a floating play/pause button and, once an image URL is given, a station
 * image plus a blurred, darkened copy of that image as the view's own background. setStationImage
 * cancels pending Picasso loads, then either starts two new loads sized from the measured view or
 * clears both drawables. The load callbacks set the drawables and request layout. onMeasure sizes
 * the station image from its drawable's intrinsic size and sets centerButton, which onLayout reads
 * to either stack the image above the button or center both.
 */
package com.obdaro.android.mln.audio.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.core.graphics.ColorUtils
import androidx.transition.TransitionManager
import com.obdaro.android.mln.R
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.components.picasso.BlurTransformation
import com.obdaro.android.ui.components.picasso.DrawableTarget
import com.obdaro.android.ui.components.utils.MeasureUtils
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.squareup.picasso.Picasso
import kotlin.math.max
import kotlin.math.min
import kotlin.properties.Delegates

class StreamingAudioView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

  /**
   * Starts GONE and is shown only by onStationImageLoad when a drawable arrives; onMeasure sizes
   * it from its background drawable, not from any children.
   */
  private val stationImage = CardView(context).apply {
    visibility = View.GONE
  }

  private val mediaButton = FloatingActionButton(context).apply {
    compatElevation = context.resources.displayMetrics.density * 8
    size = FloatingActionButton.SIZE_AUTO
    scaleType = ImageView.ScaleType.CENTER_INSIDE
    backgroundTintList = ColorStateList.valueOf(AppStateManager.appThemeTinter.color)
    setRippleColor(ColorStateList.valueOf(AppStateManager.appThemeTinter.darkColor))
  }

  /**
   * The same target instances are passed to cancelRequest, so a newer load or a detach can drop a
   * pending callback for them.
   */
  private val backgroundTarget = DrawableTarget(context.resources, ::onBackgroundImageLoad)
  private val stationTarget = DrawableTarget(context.resources, ::onStationImageLoad)

  /**
   * Passed to onControlClickListener as the state before the click; a click never changes it, so
   * the caller must call setPlaying to swap the icon.
   */
  private var isPlaying: Boolean = false
  private var imageUrl: String? = null
  /**
   * Set when loads start and cleared by clearImage; onStationImageLoad uses it to decide whether
   * to animate.
   */
  private var loadStartTime: Long? = null
  /**
   * Written by onMeasure and read by onLayout, so layout relies on a prior measure pass.
   */
  private var centerButton: Boolean = false

  var onControlClickListener: ((playing: Boolean) -> Unit)? = null
  var buttonSize: Int = 0
  var innerPadding: Int = 0
  var outerPadding: Int = 0

  /**
   * Values from 0 to 1 map to a black overlay alpha, e.g. 0.4 gives 102. Setting it recolors only
   * the current background; later background loads pick it up through darkColorFilter.
   */
  var darkTintAlpha by Delegates.observable(0f) { _, _, newVal ->
    background?.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
      ColorUtils.setAlphaComponent(Color.BLACK, (255 * newVal).toInt()),
      BlendModeCompat.SRC_OVER
    )
  }

  /**
   * Built fresh on each read, so it always reflects the current darkTintAlpha.
   */
  private val darkColorFilter: ColorFilter
    get() = PorterDuffColorFilter(
      ColorUtils.setAlphaComponent(Color.BLACK, (255 * darkTintAlpha).toInt()),
      PorterDuff.Mode.SRC_OVER
    )

  init {
    context.obtainStyledAttributes(attrs, R.styleable.StreamingAudioView).run {
      buttonSize = getDimension(R.styleable.StreamingAudioView_button_size, 0f).toInt()
      innerPadding = getDimension(R.styleable.StreamingAudioView_inner_padding, 0f).toInt()
      outerPadding = getDimension(R.styleable.StreamingAudioView_outer_padding, 0f).toInt()
      // Clamped into 0..1, so an attribute of 1.5 becomes 1.
      darkTintAlpha = max(0f, min(1f, getFloat(R.styleable.StreamingAudioView_dark_tint_alpha, 0f)))
      recycle()
    }

    addView(mediaButton)
    addView(stationImage)
    mediaButton.setOnClickListener { onControlClickListener?.invoke(isPlaying) }
    // Sets the initial play icon.
    setPlaying(false)
  }

  fun setStationImage(imageUrl: String?) {
    // An unchanged URL, including null to null, is a no-op, so repeated calls don't restart loads.
    if (imageUrl != this.imageUrl) {
      with(Picasso.get()) {
        cancelRequest(stationTarget)
        cancelRequest(backgroundTarget)
        // A null URL removes both the station image and the blurred background.
        imageUrl?.let { loadImage(it) } ?: clearImage()
      }
      this.imageUrl = imageUrl
    }
  }

  fun setPlaying(playing: Boolean) {
    isPlaying = playing
    val id = if (playing)
      R.drawable.pause_white_48dp
    else
      R.drawable.ic_video_play
    mediaButton.setImageResource(id)
  }

  fun setTint(color: Int) {
    // SRC_IN replaces the button background's color with the given color while keeping its shape.
    mediaButton.background?.colorFilter =
        BlendModeColorFilterCompat.createBlendModeColorFilterCompat(color, BlendModeCompat.SRC_IN)
  }

  /**
   * Drops pending loads so their callbacks don't set drawables on a detached view.
   */
  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    with(Picasso.get()) {
      cancelRequest(stationTarget)
      cancelRequest(backgroundTarget)
    }
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    val widthSize = MeasureSpec.getSize(widthMeasureSpec)
    val widthMode = MeasureSpec.getMode(widthMeasureSpec)
    val heightSize = MeasureSpec.getSize(heightMeasureSpec)
    val heightMode = MeasureSpec.getMode(heightMeasureSpec)

    var newWidth: Int
    var newHeight: Int

    // The button is always a buttonSize square, whatever the parent's specs allow.
    mediaButton.measure(
      MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY),
      MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY)
    )

    // -1 when no drawable is set, which sends measurement to the button-only branch.
    val stationImageHeight = stationImage.background?.intrinsicHeight ?: -1
    val stationImageWidth = stationImage.background?.intrinsicWidth ?: -1
    val imageAspect = stationImageWidth.toFloat() / stationImageHeight

    if (stationImageHeight > 0 && stationImageWidth > 0) {
      val imageMaxWidth = when (widthMode) {
        MeasureSpec.AT_MOST -> min(stationImageWidth, widthSize - outerPadding * 2)
        MeasureSpec.EXACTLY -> widthSize - outerPadding * 2
        else -> stationImageWidth
      }

      val imageMaxHeight = when (heightMode) {
        MeasureSpec.AT_MOST -> min(stationImageHeight, heightSize - outerPadding * 2)
        MeasureSpec.EXACTLY -> heightSize - outerPadding * 2
        else -> stationImageHeight
      }

      val imageWidth: Int
      val imageHeight: Int

      // Fills the dimension with less spare room and derives the other from the aspect. E.g. image
      // 200x100 with a 300x120 maximum: spare width 100 is not less than spare height 20, so the
      // height becomes 120 and the width 240.
      if (imageMaxWidth - stationImageWidth < imageMaxHeight - stationImageHeight) {
        imageWidth = imageMaxWidth
        imageHeight = (imageWidth / imageAspect).toInt()
      } else {
        imageHeight = imageMaxHeight
        imageWidth = (imageHeight * imageAspect).toInt()
      }

      stationImage.measure(
        MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY)
      )

      // Stacked layout: image above button, separated by innerPadding and wrapped in outerPadding.
      newWidth = max(imageWidth, buttonSize) + outerPadding * 2
      newHeight = imageHeight + buttonSize + innerPadding + outerPadding * 2

      // When the clamped height is smaller than the stacked height, the view switches to a
      // centered layout that needs only the taller of image and button.
      centerButton = newHeight > MeasureUtils.clampToSpec(newHeight, heightMeasureSpec)

      if (centerButton) {
        newHeight = max(imageHeight, buttonSize) + outerPadding * 2
      }

    } else {
      // With no image, the view is a padded square around the button.
      newWidth = buttonSize + outerPadding * 2
      newHeight = buttonSize + outerPadding * 2

      centerButton = true
    }

    setMeasuredDimension(
      MeasureUtils.clampToSpec(newWidth, widthMeasureSpec),
      MeasureUtils.clampToSpec(newHeight, heightMeasureSpec)
    )
  }

  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    // The button is horizontally centered in both layouts.
    val buttonLeft = (measuredWidth - mediaButton.measuredWidth) / 2
    if (centerButton) {
      val buttonTop = (measuredHeight - mediaButton.measuredHeight) / 2
      // Using buttonSize matches the measured size, since the button was measured exactly.
      mediaButton.layout(
        buttonLeft,
        buttonTop,
        buttonLeft + buttonSize,
        buttonTop + buttonSize
      )
      // In centered mode the image is laid out only once it is visible.
      if (stationImage.visibility != View.GONE) {
        val imageLeft = (measuredWidth - stationImage.measuredWidth) / 2
        val imageTop: Int = (measuredHeight - stationImage.measuredHeight) / 2
        stationImage.layout(
          imageLeft,
          imageTop,
          imageLeft + stationImage.measuredWidth,
          imageTop + stationImage.measuredHeight
        )
      }
    } else {
      val imageLeft = (measuredWidth - stationImage.measuredWidth) / 2
      // Stacked mode: the image sits at the top, inset by outerPadding.
      val imageTop = outerPadding
      val imageBottom = imageTop + stationImage.measuredHeight
      stationImage.layout(
        imageLeft,
        imageTop,
        imageLeft + stationImage.measuredWidth,
        imageBottom
      )
      // Centers the button in the space below the image. E.g. height 400, imageBottom 200,
      // innerPadding 16, button 56: 216 + 64 = 280.
      val buttonTop = imageBottom + innerPadding + (measuredHeight - imageBottom - innerPadding - mediaButton.measuredHeight) / 2
      mediaButton.layout(
        buttonLeft,
        buttonTop,
        buttonLeft + mediaButton.measuredWidth,
        buttonTop + mediaButton.measuredHeight
      )
    }
  }

  /**
   * Both resize targets come from the measured size: the station image fits inside the padded
   * area, and the background is center-cropped to the full view and blurred.
   */
  internal fun loadImage(imageUrl: String) {
    val width = measuredWidth
    val height = measuredHeight
    if (width > 0 && height > 0) {
      loadStartTime = System.currentTimeMillis()
      with(Picasso.get()) {
        cancelRequest(stationTarget)
        load(imageUrl)
          .resize(
            measuredWidth - outerPadding * 2,
            measuredHeight - outerPadding * 2
          )
          .centerInside()
          .into(stationTarget)
        cancelRequest(backgroundTarget)
        load(imageUrl)
          .resize(measuredWidth, measuredHeight)
          .centerCrop()
          .transform(BlurTransformation(25f, 0.1f))
          .into(backgroundTarget)
      }
    } else {
      // Not measured yet; retry once after the next layout pass
      addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
        // The listener removes itself first so it fires once; the retry checks the size again and
        // may register another listener.
        override fun onLayoutChange(
          view: View,
          left: Int,
          top: Int,
          right: Int,
          bottom: Int,
          oldLeft: Int,
          oldTop: Int,
          oldRight: Int,
          oldBottom: Int
        ) {
          view.removeOnLayoutChangeListener(this)
          loadImage(imageUrl)
        }
      })
    }
  }

  private fun clearImage() {
    // Clearing the start time makes the elapsed time 0, so clearing never animates.
    loadStartTime = null
    onBackgroundImageLoad(null)
    onStationImageLoad(null)
  }

  private fun onBackgroundImageLoad(drawable: Drawable?) {
    // The dark overlay is applied before the drawable becomes the background.
    drawable?.colorFilter = darkColorFilter
    background = drawable
  }

  private fun onStationImageLoad(drawable: Drawable?) {
    val ellapsedTime = loadStartTime?.let { System.currentTimeMillis() - it } ?: 0L
    // Animates only when an image appears in an empty slot after a slow load, e.g. 700 ms is over
    // the 500 ms limit; fast loads appear at once.
    if (stationImage.background == null
      && stationImage.background == null
      && ellapsedTime > TRANSITION_TIMEOUT_MS
    ) {
      TransitionManager.beginDelayedTransition(this)
    }
    stationImage.background = drawable
    stationImage.visibility = if (drawable == null) View.GONE else View.VISIBLE
    // Measurement depends on the new drawable's intrinsic size, so a new measure and layout pass
    // is needed.
    requestLayout()
  }

  companion object {
    /**
     * Compared with an elapsed time in milliseconds.
     */
    private const val TRANSITION_TIMEOUT_MS = 500
  }
}
