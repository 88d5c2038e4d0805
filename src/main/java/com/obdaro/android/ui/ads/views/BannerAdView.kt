package com.obdaro.android.ui.ads.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.text.Layout
import android.text.SpannableString
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.obdaro.android.ui.components.behavior.BottomBannerBehavior
import com.obdaro.android.ui.components.utils.ChipTextSpan
import com.ixrotor.android.mln.kotlin.extensions.Measure
import com.ixrotor.android.mln.kotlin.extensions.density
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.newssynergy.farm.R
import kotlin.properties.Delegates.observable
import timber.log.Timber

class BannerAdView @JvmOverloads constructor(
    context: Context, attributeSet: AttributeSet? = null
) : ViewGroup(context, attributeSet), BottomBannerBehavior.OnShowingListener {

    private val intrinsicWidth: Int = (320 * context.density).toInt()
    private val intrinsicHeight: Int = (50 * context.density).toInt()
    private val adWidthSpec =
        MeasureSpec.makeMeasureSpec(intrinsicWidth, MeasureSpec.EXACTLY)
    private val adHeightSpec =
        MeasureSpec.makeMeasureSpec(intrinsicHeight, MeasureSpec.EXACTLY)

    fun interface OnShowingChangedListener {
        fun onShowingChanged(adView: BannerAdView, isShowing: Boolean)
    }

    /** Changing this boolean value will toggle whether the debug view is shown,
     * Which will show the ad id in a colored span over top of the ad view
     */
    var debug: Boolean by observable(false) { _, old, new ->
        if (old != new) {
            invalidate()
        }
    }

    var isDarkMode: Boolean by observable(false) { _, old, new ->
        if (old != new) {
            invalidate()
        }
    }

    /**
     * When true, the ad view is hidden from the display space.
     * Otherwise, if false, it shows the ad view.
     *
     * NOTE: When the view is "behaved", this changes the visibility state
     * in the [BottomBannerBehavior] which will report to the [onShowing] method.
     */
    var isHidden: Boolean by observable(false) { _, old, new ->
        if (old != new) {
            // The behavior reports back through onShowing, which notifies the listener.
            val behavior = BottomBannerBehavior.getBehavior(this)
            behavior?.setShowing(!new)
        }
    }

    /**
     * Held weakly so this view does not keep the container or title alive.
     */
    var viewContainer: ViewGroup? by WeakRef(null)
    var bannerTitle: TextView? by WeakRef(null)

    fun isDodging(): Boolean {
        val behavior = BottomBannerBehavior.getBehavior(this)
        return behavior != null && behavior.isDodging
    }

    /**
     * Use this method to place the ad inside of the banner view. This will automatically
     * generate debug text using the provided ad ID :)
     */
    fun setAd(adView: View, debugId: String) {
        // Removing first keeps the single-child rule that onMeasure enforces.
        removeAllViews()
        this.debugId = debugId
        addView(adView)
        // Must follow the assignment of debugId, since generation reads it.
        generateDebugText()
        setShowing(true)
    }

    fun recheckDodge() {
        val behavior = BottomBannerBehavior.getBehavior(this)
        behavior?.recheckDodging(true)
    }

    private var debugId: String? = null
    private val textPaint = TextPaint().apply {
        isAntiAlias = true
        textSize = 16 * context.density
    }
    private var debugTextLayout: StaticLayout? = null
    private var layoutListener: OnLayoutChangeListener? = null

    init {
        // In the layout editor a magenta placeholder and sample ID stand in for a real ad so the
        // preview shows size and debug chip.
        if (isInEditMode) {
            debug = true
            debugId = "LayoutPreview/SampleID"
            View(context).also {
                it.setBackgroundColor(Color.MAGENTA)
                addView(it)
            }
            generateDebugText()
        }
    }

    /**
     * Held weakly; a listener with no other reference can be collected and stop receiving calls.
     */
    var listener: OnShowingChangedListener? by WeakRef(null)

    private fun setShowing(showing: Boolean) {
        // This looks up the behavior on the container, unlike isHidden, which looks it up on this
        // view.
        val behavior = BottomBannerBehavior.getBehavior(viewContainer)
        if (behavior != null) {
            behavior.setShowing(showing)
        } else {
            Timber.w("Unable to change visibility of BannerAdView without a BottomBannerBehavior")
        }
        // Layout is requested even without a behavior, so the new child is still measured.
        requestLayout()
    }

    /**
     * This is a callback from the behavior which tells this view that its showing
     * state changed. The listener is notified when the view is shown, or when it is
     * hidden while dodging.
     */
    override fun onShowing(behavior: BottomBannerBehavior, isShowing: Boolean) {
        // A hide is only reported while dodging; a plain hide stays silent, but every show is
        // reported.
        if (!isShowing && !isDodging()) return
        listener?.onShowingChanged(this, isShowing)
    }

    /**
     * This method displays the debug text for the ad view. If the ad ID is not set,
     * then this text will not be generated and will not be displayed.
     *
     * If the ad ID is set, this will defer initial layout until the view has been measured.
     * This is because we can't generate the layout used to render the text until both this view
     * and the [textPaint] object share widths for rendering the glyphs.
     */
    internal fun generateDebugText() {
        // Any pending deferred listener is dropped first, so repeated calls never stack listeners
        // or leave a stale layout from an older ad ID.
        layoutListener?.also {
            removeOnLayoutChangeListener(it)
        }
        layoutListener = null
        debugTextLayout = null
        // With no debug ID, the debug layout stays null and nothing is drawn.
        val debugId = this.debugId ?: return

        // This is deferring drawing until we get a measurement of the view.
        if (measuredWidth <= 0) {
            val listener = object : OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View?, left: Int, top: Int, right: Int, bottom: Int,
                    oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                ) {
                    // Removing inside the callback is needed because generateDebugText may
                    // register a new listener if the width is still zero.
                    removeOnLayoutChangeListener(this)
                    generateDebugText()
                }
            }
            addOnLayoutChangeListener(listener)
            layoutListener = listener

        } else {
            val str = SpannableString(debugId).also {
                val topMargin = 3 * context.density
                val horizontalIn = 3 * context.density
                it.setSpan(
                    ChipTextSpan(
                        topMargin, horizontalIn,
                        ContextCompat.getColor(context, R.color.debug_ad_color_fg),
                        ContextCompat.getColor(context, R.color.banner_ad_debug_bg)
                    ),
                    0, debugId.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
            debugTextLayout = StaticLayout(
                str,
                textPaint,
                measuredWidth,
                Layout.Alignment.ALIGN_NORMAL,
                1.0f, 0.0f, false
            )
            invalidate()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Only one child is measured and laid out; a second child would be ignored, so this is
        // rejected outright.
        if (childCount > 1) {
            throw IllegalStateException("BannerAdView should only support a single ad view")
        }
        // The ad is always measured at exactly 320x50 dp, e.g. 960x150 px at density 3, regardless
        // of the parent's specs.
        getChildAt(0)?.measure(adWidthSpec, adHeightSpec)
        // Height reserves room for top padding on top of the intrinsic ad height.
        setMeasuredDimension(
            with(Measure) { widthMeasureSpec.clamp(intrinsicWidth) },
            with(Measure) { heightMeasureSpec.clamp(intrinsicHeight + paddingTop) }
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Centers the fixed-size ad; at a measured width of 1080 and an ad width of 960, left is
        // 60.
        val left = (measuredWidth - intrinsicWidth) / 2
        // Top padding shifts the centered ad down past the reserved space.
        val top = (measuredHeight - paddingTop - intrinsicHeight) / 2 + paddingTop
        getChildAt(0)?.layout(left, top, left + intrinsicWidth, top + intrinsicHeight)
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Backgrounds are painted before the children so the ad draws over them, and the debug
        // text is drawn after so it sits on top.
        val visible = visibility == View.VISIBLE
        when {
            // Don't show debugging text if view is not visible
            !visible -> {
                // NOP
            }
            isDarkMode -> {
                canvas.drawColor(ContextCompat.getColor(context, R.color.DarkBackgroundColor))
                // Drawing also recolors the container and title each pass so they follow
                // isDarkMode after invalidate.
                viewContainer?.setBackgroundColor(
                    ContextCompat.getColor(context, R.color.DarkBackgroundColor)
                )
                bannerTitle?.setTextColor(Color.WHITE)
            }
            else -> {
                canvas.drawColor(ContextCompat.getColor(context, R.color.background))
                viewContainer?.setBackgroundColor(
                    ContextCompat.getColor(context, R.color.background)
                )
                bannerTitle?.setTextColor(ContextCompat.getColor(context, R.color.colorOnSurface))
            }
        }

        super.dispatchDraw(canvas)

        if (visible && debug) {
            debugTextLayout?.draw(canvas)
        }
    }
}
