/*
 * A ViewGroup that hosts at most one ad child and sizes it to a fixed 320dp by 50dp slot when
 * floating, or to the parent's offered width when inline. It draws a rounded background behind the
 * ad and can draw the ad's id as a chip label on top of it. Any change to isFloating or isDarkMode
 * goes through adjustColor, which recomputes the paint colour and the behavior's float margin.
 * setAd, clearAd, isHidden and recheckDodge each ask FloatingAdBehavior.refreshVisibility to
 * re-evaluate, and that check reads shouldShow back through the Control interface. The label's
 * StaticLayout needs a measured width, so generateDebugText defers itself to the next layout when
 * no width is known yet.
 */
package com.obdaro.android.ui.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Paint
import android.text.SpannableString
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat

import com.obdaro.android.ui.components.behavior.FloatingAdBehavior
import com.obdaro.android.ui.components.utils.ChipTextSpan
import com.ixrotor.android.mln.kotlin.extensions.Measure
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.kotlin.extensions.density
import com.ixrotor.android.mln.kotlin.extensions.dp
import com.ixrotor.android.mln.kotlin.extensions.padding
import com.newssynergy.farm.R

import kotlin.properties.Delegates.observable

/**
 * Responsible for handling the display of a floating banner ad as well as metadata logic.
 *
 * This should be able to handle both an inline and a floating mode
 */
class FloatingBannerAdView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
) : ViewGroup(context, attributeSet), FloatingAdBehavior.Control, CoordinatorLayout.AttachedBehavior {
    interface OnShowingChangedListener {
        fun onShowingChanged(adView: FloatingBannerAdView, isShowing: Boolean)
    }

    /**
     * Defaults to true; only an actual change triggers a recolour and a new float margin.
     */
    var isFloating: Boolean by observable(true) { _, old, new ->
        if (old != new) {
            adjustColor(isFloating = new, isDarkMode = isDarkMode)
        }
    }

    /**
     * The floating slot is 320dp by 50dp, and onMeasure overwrites adWidth on every pass.
     */
    private val floatingAdWidth: Int = context.dp(320)
    private var adWidth: Int = floatingAdWidth
    private val adHeight: Int = context.dp(50)
    private val bgPaint: Paint = Paint().apply {
            // This is read once at construction, so the paint starts with the floating colour
            // until adjustColor first runs.
            color = ContextCompat.getColor(context, if (isFloating) R.color.colorModalBackground else R.color.background)
        }
    private val textPaint: TextPaint = TextPaint().apply {
            isAntiAlias = true
                // The size is scaled by density, not by font scale, so density 2 gives 32px.
                textSize = 16 * context.density
        }
    /**
     * This is assigned in init and shared with the view's outlineProvider.
     */
    private val bgOutlineProvider: RoundOutlineProvider
    private val behavior: CoordinatorLayout.Behavior<*>
    /**
     * The delegate is WeakRef; callbacks arrive through onShowingChanged.
     */
    var listener: OnShowingChangedListener? by WeakRef(null)

    /**
     * Toggling only invalidates; dispatchDraw decides whether the label is drawn.
     */
    var debug: Boolean by observable(false) { _, old, new ->
        if (old != new) {
            invalidate()
        }
    }

    /**
     * This is the label source; null means no label is built.
     */
    private var debugId: String? = null
    /**
     * The pending one-shot listener is kept so the next generateDebugText call can detach it.
     */
    private var layoutListener: OnLayoutChangeListener? = null
    private var debugTextLayout: StaticLayout? = null
    /**
     * The offset, in px, of the label from the ad's top-left corner.
     */
    var debugTextPad = 1 * context.density

    var isDarkMode: Boolean by observable(false) { _, old, new ->
        if (old != new) {
            adjustColor(isFloating = isFloating, isDarkMode = new)
        }
    }

    /**
     * There are three outcomes: floating in dark mode uses the divider colour, floating uses the
     * modal background, and inline uses the screen background chosen by dark mode.
     */
    internal fun adjustColor(isFloating: Boolean, isDarkMode: Boolean) {
        val defaultBg = ContextCompat.getColor(
            context,
            if (isDarkMode) {
                R.color.colorDarkScreenBackground
            } else R.color.background,
        )

        bgPaint.color = when {
            isFloating && isDarkMode -> ContextCompat.getColor(context, R.color.colorDarkScreenDivider)
            isFloating -> ContextCompat.getColor(context, R.color.colorModalBackground)
            else -> defaultBg
        }
        (behavior as? FloatingAdBehavior)?.let { adjustFloatingMargin(isFloating, it) }
        invalidate()
    }

    private fun adjustFloatingMargin(isFloating: Boolean, fab: FloatingAdBehavior) {
        //  only use a float margin if floating and the screen is wide enough to support it.
        val pad = if (resources.displayMetrics.widthPixels >= dp(360) && isFloating) {
            dp(7)
        } else 0
        fab.floatMargin = pad
    }

    /**
     * This feeds shouldShow, so any real change asks the behavior to re-evaluate.
     */
    var isHidden: Boolean by observable(false) { _, old, new ->
        if (old != new) {
            FloatingAdBehavior.refreshVisibility(this)
        }
    }

    /**
     * One radius is shared by the outline (clip and shadow) and the background drawn in
     * dispatchDraw.
     */
    var borderRadius: Float
        get() = bgOutlineProvider.radius
        set(value) {
            bgOutlineProvider.radius = value
        }
    /**
     * The single ad is always child 0, and it is null when no ad is set.
     */
    private val adView: View? get() = getChildAt(0)

    init {
        // Installing the provider as outlineProvider makes the clip and shadow follow the same
        // rounded shape, starting at 3dp.
        bgOutlineProvider = RoundOutlineProvider(3 * context.density).also { outlineProvider = it }
        behavior = FloatingAdBehavior(context).also { fab ->
            val screenWidth = resources.displayMetrics.widthPixels
            adjustFloatingMargin(isFloating, fab)
            //  On narrow screens, pad both sides so the ad stays centered.
            if (screenWidth <= dp(330)) {
                val extra = ((screenWidth - dp(320)) / 2).coerceAtLeast(0)
                padding(
                    left = extra,
                    right = extra,
                    bottom = 0,
                )
            }
        }

        // In the layout editor preview, a magenta child and a sample id stand in so that the label
        // renders.
        if (isInEditMode) {
            debug = true
            debugId = "LayoutPreview/SampleID"
            addView(View(context).apply { setBackgroundColor(Color.MAGENTA) })
            generateDebugText()
        }
    }

    override fun getBehavior(): CoordinatorLayout.Behavior<*> = behavior

    /**
     * Part of FloatingAdBehavior.Control: the view qualifies only with an ad present and isHidden
     * false.
     */
    override val shouldShow get() = !isHidden && adView != null

    /**
     * Replacing all children keeps the single-child rule that onMeasure enforces, and the label is
     * rebuilt for the new id before visibility is refreshed.
     */
    fun setAd(adView: View, debugId: String) {
        this.debugId = debugId
        removeAllViews()
        addView(adView)
        generateDebugText()
        FloatingAdBehavior.refreshVisibility(this)
    }

    /**
     * Removes the current ad and refreshes the visibility of this view.
     */
    fun clearAd() {
        debugId = null
        removeAllViews()
        generateDebugText()
        FloatingAdBehavior.refreshVisibility(this)
    }

    fun recheckDodge() {
        FloatingAdBehavior.refreshVisibility(this)
    }

    /**
     * Returns false when no FloatingAdBehavior is found on the view.
     */
    fun isDodging() = FloatingAdBehavior.getBehavior(this)?.isDodging == true

    /**
     * Only showing forces VISIBLE; the listener hears both transitions.
     */
    override fun onShowingChanged(isShowing: Boolean) {
        if (isShowing && visibility != VISIBLE) {
            visibility = VISIBLE
        }
        listener?.onShowingChanged(this, isShowing)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // error() throws IllegalStateException as soon as a second child is present.
        if (childCount > 1) error("FloatingBannerAdView should only support a single ad view")
        // Inline mode stretches the ad to the spec size, so a 411dp spec gives a 411dp-wide ad;
        // padding is added on top of that.
        adWidth = if (isFloating) {
            floatingAdWidth
        } else {
            MeasureSpec.getSize(widthMeasureSpec)
        }
        // The child is always measured exactly, at adWidth by 50dp.
        adView?.measure(
            MeasureSpec.makeMeasureSpec(adWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(adHeight, MeasureSpec.EXACTLY),
        )

        // The wanted size is the ad slot plus padding, reconciled with the parent's specs through
        // Measure.clamp.
        setMeasuredDimension(
            Measure.clamp(widthMeasureSpec, adWidth + paddingLeft + paddingRight),
            Measure.clamp(heightMeasureSpec, adHeight + paddingTop + paddingBottom),
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // The ad is pinned at the padding origin, so any extra width ends up on the right.
        adView?.layout(
            paddingLeft,
            paddingTop,
            paddingLeft + adWidth,
            paddingTop + adHeight,
        )
    }

    override fun dispatchDraw(canvas: Canvas) {
        // The background is drawn only when VISIBLE, while children are drawn regardless, and the
        // label comes after super so it sits on top.
        val shouldShow = visibility == VISIBLE
        if (shouldShow) {
            canvas.drawRoundRect(
                0f,
                0f,
                measuredWidth.toFloat(),
                measuredHeight.toFloat(),
                borderRadius,
                borderRadius,
                bgPaint,
            )
        }
        super.dispatchDraw(canvas)

        val debugLayout = debugTextLayout
        val adView = adView
        if (shouldShow && debug && debugLayout != null && adView != null) {
            // Saving the canvas confines the translate to the label.
            val count = canvas.save()

            canvas.translate(
                adView.left + debugTextPad,
                adView.top + debugTextPad,
            )
            debugTextLayout?.draw(canvas)
            canvas.restoreToCount(count)
        }
    }

    internal fun generateDebugText() {
        // A pending listener is detached first, so repeated calls never stack more than one.
        layoutListener?.let { removeOnLayoutChangeListener(it) }
        layoutListener = null
        debugTextLayout = null

        // With no id the label stays null and dispatchDraw skips it.
        val id = debugId ?: return

        // StaticLayout needs a wrap width, so before the first measure this waits for the next
        // layout pass.
        if (measuredWidth <= 0) {
            object : OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View?,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int,
                ) {
                    // The listener is one-shot: it removes itself and retries with the width that
                    // is now known.
                    removeOnLayoutChangeListener(this)
                    generateDebugText()
                }
            }.also {
                addOnLayoutChangeListener(it)
                layoutListener = it
            }
        } else {
            // The span covers the whole id, so it renders as a single chip using the debug
            // colours.
            val text = SpannableString(id).apply {
                setSpan(
                    ChipTextSpan(
                        3f * context.density,
                        3.0f * context.density,
                        ContextCompat.getColor(context, R.color.debug_ad_color_fg),
                        ContextCompat.getColor(context, R.color.banner_ad_debug_bg),
                    ),
                    0,
                    id.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
            }
            // The text wraps at the view's full measured width.
            debugTextLayout = StaticLayout.Builder.obtain(text, 0, text.length, textPaint, measuredWidth)
                .build()
            invalidate()
        }
    }

    /**
     * The outline uses the measured size, and its radius stays mutable through borderRadius.
     */
    private class RoundOutlineProvider(var radius: Float) : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            outline.setRoundRect(0, 0, view.measuredWidth, view.measuredHeight, radius)
        }
    }
}
