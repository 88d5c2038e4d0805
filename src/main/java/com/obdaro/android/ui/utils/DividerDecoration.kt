package com.obdaro.android.ui.utils

import android.graphics.Canvas
import android.graphics.drawable.Drawable

import androidx.recyclerview.widget.RecyclerView

import kotlin.math.roundToInt

import timber.log.Timber

class DividerDecoration(
    private val divider: Drawable,
    private val dividerHeight: Int,
    private val inset: Int? = null,
) : RecyclerView.ItemDecoration() {

    /**
     * Bottom views and top views can overlap.
     * Say the top is a single element you would show a divider at the bottom
     * and say the bottom is a single element you would show a divider at the top.
     * If you show a bottom divider on the top element and show a top divider on the bottom element
     * they would both show on the same line, not looking optimal
     * This method prevents this side effect.
     */
    private fun wouldOverlap(topView: Dividable, bottomView: Dividable) =
        topView.direction == Dividable.Direction.BOTTOM && bottomView.direction == Dividable.Direction.TOP

    override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(canvas, parent, state)
        // Bounds are set in parent coordinates. The canvas is saved and restored around the loop.
        canvas.save()
        val childCount = parent.childCount
        (0 until childCount).forEach { i ->
            val child = parent.getChildAt(i)
            val holder = parent.getChildViewHolder(child)
            // The last visible child has no next holder, so its divider is never skipped.
            val nextHolder = if (i + 1 < childCount) {
                val nextChild = parent.getChildAt(i + 1)
                parent.getChildViewHolder(nextChild)
            } else null
            // Holders that are not Dividable get no divider; isDividable itself is not checked
            // here.
            if (holder is Dividable) {
                // Skip the divider when the next view draws its own divider on the same line
                if (nextHolder is Dividable && wouldOverlap(holder, nextHolder)) {
                    Timber.d("Skipping divider draw on view #$i")
                } else {
                    when (holder.direction) {
                        Dividable.Direction.TOP -> {
                            // offset by translationY which is the potential animation offset
                            val top = child.top + child.translationY.roundToInt() + holder.offset
                            // With an inset, the divider spans from inset to screen width minus
                            // inset, regardless of the child's own horizontal bounds.
                            divider.setBounds(
                                inset ?: child.left,
                                top - dividerHeight,
                                inset?.let { child.context.resources.displayMetrics.widthPixels - it } ?: (child.left + child.width),
                                top
                            )
                            divider.draw(canvas)
                        }
                        Dividable.Direction.BOTTOM -> {
                            // offset by translationY which is the potential animation offset
                            val bottom = (child.bottom + child.translationY.roundToInt() + holder.offset)
                            divider.setBounds(
                                inset ?: child.left,
                                bottom - dividerHeight,
                                inset?.let { child.context.resources.displayMetrics.widthPixels - it } ?: (child.left + child.width),
                                bottom
                            )
                            divider.draw(canvas)
                        }
                    }
                }
            }
        }
        canvas.restore()
    }

    interface Dividable {
        enum class Direction {
            TOP, BOTTOM
        }

        /**
         * Whether the divider should be drawn
         */
        val isDividable: Boolean

        /**
         * Top or bottom direction
         */
        val direction: Direction

        /**
         * Pixel offset relative to the target view
         */
        val offset: Int
    }
}
