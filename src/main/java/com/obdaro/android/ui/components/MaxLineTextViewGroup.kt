/*
 * Shares one line budget among vertically stacked TextView children so that no single child takes
 * every line. onMeasure gives each non-GONE child its own minLines plus whatever budget the
 * earlier children left unused, and records each child that gets at least one line in visibleSet.
 * onLayout stacks only those children, and drawChild skips the rest, so both depend on the last
 * measure pass. Each child's own maxLines is saved once in maxLineLookup before it is overwritten,
 * so later passes still respect it.
 */
package com.obdaro.android.ui.components

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.util.SparseIntArray
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.obdaro.android.ui.components.utils.MeasureUtils
import com.ixrotor.android.mln.kotlin.extensions.allViews
import com.ixrotor.android.mln.kotlin.extensions.bottom
import com.ixrotor.android.mln.kotlin.extensions.height
import com.ixrotor.android.mln.kotlin.extensions.left
import com.ixrotor.android.mln.kotlin.extensions.margins
import com.ixrotor.android.mln.kotlin.extensions.styledAttributes
import com.ixrotor.android.mln.kotlin.extensions.top
import com.ixrotor.android.mln.kotlin.extensions.width

import kotlin.math.max
import kotlin.math.min
import kotlin.properties.Delegates

/** A Layout that attempts to control how much space TextViews are allowed to take up,
 * in order to minimize an individual TextView from consuming ALL the second lines while still
 * ensuring information is provided */
class MaxLineTextViewGroup @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null
) : ViewGroup(context, attributeSet) {

    /** The number of lines allowed for child TextViews */
    var maxLines: Int by Delegates.observable(Int.MAX_VALUE) { _, oldVal, newVal ->
        if (oldVal != newVal) {
            // Only a real change triggers a new measure pass, which redistributes the budget.
            requestLayout()
        }
    }

    init {
        // Reads android:maxLines from XML; when it is absent the budget is effectively unlimited.
        maxLines = attributeSet.styledAttributes(context, intArrayOf(android.R.attr.maxLines)) {
            getInt(0, Int.MAX_VALUE)
        }
    }

    /** The original maxLines of each child TextView, keyed by hashCode. */
    private val maxLineLookup = SparseIntArray()

    /** A collection of visible [TextView] hashCodes. Used to limit which child Views are drawn */
    private val visibleSet = mutableSetOf<Int>()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var maxHeight = paddingTop + paddingBottom
        var maxWidth = paddingLeft + paddingRight

        visibleSet.clear()

        // Every non-GONE child must be a TextView, otherwise the cast throws.
        val views: List<TextView> = allViews()
            .filter { it.visibility != View.GONE }
            .map { it as TextView }
            .toList()

        // Each child's minLines is reserved up front; what remains is shared in child order. For
        // example, maxLines 5 with two children of minLines 1 leaves 3.
        val availableLines = maxLines -
                views.sumOf { it.minLines }

        var linesLeft = availableLines

        views.forEach {
            // A value of -1 means this child has not been seen yet, so its current maxLines is
            // taken as its original limit.
            var maxViewLines = maxLineLookup[it.hashCode(), -1]
            if (maxViewLines < 0) {
                maxLineLookup.put(it.hashCode(), it.maxLines)
                maxViewLines = it.maxLines
            }
            // Continuing the example, a first child with original maxLines 10 gets min(1+3, 10) =
            // 4.
            val lines = min(it.minLines + linesLeft, maxViewLines)

            // When the minLines sum exceeds maxLines, linesLeft is negative and children can get
            // zero or fewer lines; they are not measured and stay hidden.
            if (lines > 0) {
                it.maxLines = lines
                // Passing 0 as the height spec measures the child with an UNSPECIFIED height, so
                // its height follows its capped line count.
                measureChildWithMargins(it, widthMeasureSpec, 0, 0, 0)

                maxWidth = max(maxWidth, paddingLeft + paddingRight + it.measuredWidth + it.margins.width)
                maxHeight += it.measuredHeight + it.margins.height
                // Only the lines actually used beyond minLines are charged. If the first child
                // wraps to all 4 lines, linesLeft drops from 3 to 0, and the second child gets
                // min(1+0, its max) = 1.
                linesLeft -= min(it.lineCount, lines) - it.minLines

                // Only measured views are laid out and drawn
                visibleSet.add(it.hashCode())
            }
        }

        setMeasuredDimension(
            MeasureUtils.clampToSpec(maxWidth, widthMeasureSpec),
            MeasureUtils.clampToSpec(maxHeight, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var top = paddingTop

        // The same filter as onMeasure, plus visibleSet membership, so the children skipped during
        // measuring are neither positioned nor drawn.
        allViews()
            .filter { it.visibility != View.GONE && it.hashCode() in visibleSet }
            .forEach { child ->
                val left = paddingLeft + child.margins.left
                val leftTop = top + child.margins.top

                child.layout(
                    left,
                    leftTop,
                    child.measuredWidth + left,
                    child.measuredHeight + leftTop
                )
                // The next child starts below this child's bottom margin.
                top = leftTop + child.measuredHeight + child.margins.bottom
            }
    }

    override fun drawChild(canvas: Canvas, child: View?, drawingTime: Long): Boolean {
        // Children left out of the last measure pass report that nothing was drawn.
        return if (child != null && child.hashCode() in visibleSet) {
            super.drawChild(canvas, child, drawingTime)
        } else {
            false
        }
    }

    /**
     * MarginLayoutParams are required because measureChildWithMargins and the margins helpers read
     * child margins.
     */
    override fun generateLayoutParams(attrs: AttributeSet): LayoutParams = MarginLayoutParams(context, attrs)
    override fun generateLayoutParams(p: LayoutParams): LayoutParams = MarginLayoutParams(p)
    override fun generateDefaultLayoutParams(): LayoutParams =
        MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
}
