/*
 * Lays out footer children in a single horizontal row, centered vertically, with an optional
 * divider line drawn along the top. onMeasure adds up the child widths, takes the tallest child,
 * and adds padding plus the separator height. If the width spec forces a smaller width, it
 * measures the label again, narrower. onLayout places the children left to right using the same
 * margins, and dispatchDraw paints the children and then the separator. Changing drawSeparator or
 * isShowing requests a new layout. While hidden, the footer measures zero height, and onLayout and
 * dispatchDraw skip all their work.
 */
package com.obdaro.android.ui.ads.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.obdaro.android.ui.components.utils.MeasureUtils
import com.ixrotor.android.mln.kotlin.extensions.allViews
import com.ixrotor.android.mln.kotlin.extensions.height
import com.ixrotor.android.mln.kotlin.extensions.left
import com.ixrotor.android.mln.kotlin.extensions.margins
import com.ixrotor.android.mln.kotlin.extensions.right
import com.ixrotor.android.mln.kotlin.extensions.width
import com.newssynergy.farm.R
import kotlin.math.max
import kotlin.properties.Delegates

class StreamFooterViewGroup constructor(context: Context, attributeSet: AttributeSet? = null) : ViewGroup(context, attributeSet) {
    /**
     * The label reads the footer's own XML attributes, so text styling set on the footer applies
     * to it; its padding is then reset so those attributes do not pad it twice.
     */
    private val labelView = TextView(context, attributeSet).apply {
        layoutParams = LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        setPadding(0, 0, 0, 0)
    }
    /**
     * Placed after labelView because Kotlin runs initializers in order of declaration.
     */
    init {
        addView(labelView)
    }

    private val rect = Rect()
    private val paint = Paint().apply {
        color = ContextCompat.getColor(context, R.color.colorDivider)
    }
    /**
     * This is one dp truncated to whole pixels: a density of 2.75 gives 2 px, and a density below
     * 1 gives 0, so no divider is visible.
     */
    private val separatorHeight = context.resources.displayMetrics.density.toInt()

    /**
     * A relayout is requested only when the value actually changes.
     */
    var drawSeparator by Delegates.observable(true) { _, old, new -> if(old != new) requestLayout() }
    var text  get() = labelView.text
        set(value) { labelView.text = value }

    var isShowing by Delegates.observable(true) {_, old, new -> if(old != new) requestLayout()}

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var neededWidth = 0
        var neededHeight = 0
        allViews().forEach {
            measureChild(it, widthMeasureSpec, heightMeasureSpec)
            neededWidth += it.measuredWidth + it.margins.width
            neededHeight = max(neededHeight, it.measuredHeight + it.margins.height)
        }
        neededWidth += (paddingLeft + paddingRight)
        neededHeight += (paddingTop + paddingBottom)

        if (drawSeparator) {
            neededHeight += separatorHeight
        }

        MeasureUtils.clampToSpec(neededWidth, widthMeasureSpec).let { widthSize ->
            if (neededWidth != widthSize) {
                // Only the label absorbs the overflow. For example, if the children need 300 in
                // total, the label takes 200 of that, and the spec allows 250, then delta is 100
                // and the label is measured again at exactly 150, keeping its earlier height.
                val delta = neededWidth - labelView.measuredWidth
                // shrink the label to fit
                val newWidth = widthSize - delta

                labelView.measure(makeMeasureSpec(newWidth, EXACTLY), makeMeasureSpec(labelView.measuredHeight, EXACTLY))
            }
        }

        // Set after the width work, so a hidden footer still reports its width but takes no
        // vertical space.
        if(!isShowing) {
            neededHeight = 0
        }

        setMeasuredDimension(MeasureUtils.clampToSpec(neededWidth, widthMeasureSpec), MeasureUtils.clampToSpec(neededHeight, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (isShowing) {
            var left = paddingLeft
            val rowHeight = measuredHeight - paddingTop - paddingBottom
            val minTop = paddingTop
            // Children are centered in the row minus the separator. For example, measuredHeight 40
            // with no padding and a separator of 2 gives 38, so a child 20 tall with no margins
            // gets a top of 9.
            val parentHeight = if (drawSeparator && isShowing) rowHeight - separatorHeight else rowHeight
            allViews().forEach {
                val top = minTop + (parentHeight - it.margins.height - it.measuredHeight) / 2
                val childLeft = left + it.margins.left
                it.layout(childLeft, top, childLeft + it.measuredWidth, top + it.measuredHeight)
                // The next child starts after this child's right margin.
                left = childLeft + it.measuredWidth + it.margins.right
            }
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        if (isShowing) {
            super.dispatchDraw(canvas)
            if (drawSeparator) {
                // The separator spans the full width of the current clip bounds and is
                // separatorHeight tall at their top edge.
                canvas.getClipBounds(rect)
                rect.bottom = rect.top + separatorHeight
                canvas.drawRect(rect, paint)
            }
        }
    }

    /**
     * These overrides give children inflated or added without parameters MarginLayoutParams, which
     * supply the margins read in onMeasure and onLayout.
     */
    override fun generateLayoutParams(attrs: AttributeSet?): LayoutParams {
        return MarginLayoutParams(context, attrs)
    }

    override fun generateLayoutParams(p: LayoutParams?): LayoutParams {
        return MarginLayoutParams(p)
    }

    override fun generateDefaultLayoutParams(): LayoutParams {
        return MarginLayoutParams(WRAP_CONTENT, WRAP_CONTENT)
    }
}
