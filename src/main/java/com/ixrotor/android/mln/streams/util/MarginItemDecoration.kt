package com.ixrotor.android.mln.streams.util

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.roundToInt

/**
 * Spaces the items of a list: [horizontal] gives the left and right margins, [vertical] the top and
 * bottom ones. Along the axis the list scrolls on, the first item gets the spec's start, the last
 * its end and every other item the mid before it; across it, every item gets start and end.
 * View holders implementing [Augmentor] may then change their own margins.
 */
class MarginItemDecoration(private val horizontal: Spec, private val vertical: Spec) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val last = state.itemCount - 1
        val isVerticalList = (parent.layoutManager as? LinearLayoutManager)?.orientation != RecyclerView.HORIZONTAL
        if (isVerticalList) {
            outRect.left = horizontal.start.roundToInt()
            outRect.right = horizontal.end.roundToInt()
            outRect.top = (if (position == 0) vertical.start else vertical.mid).roundToInt()
            outRect.bottom = if (position == last) vertical.end.roundToInt() else 0
        } else {
            outRect.top = vertical.start.roundToInt()
            outRect.bottom = vertical.end.roundToInt()
            outRect.left = (if (position == 0) horizontal.start else horizontal.mid).roundToInt()
            outRect.right = if (position == last) horizontal.end.roundToInt() else 0
        }
        (parent.getChildViewHolder(view) as? Augmentor)?.onAugmentMargins(outRect)
    }

    interface Augmentor {
        fun onAugmentMargins(outRect: Rect)
    }

    /**
     * Margins in pixels at the start, between items (mid) and at the end of an axis.
     */
    data class Spec(val start: Float, val mid: Float, val end: Float) {
        fun withMid(mid: Float) = copy(mid = mid)

        fun withEnd(end: Float) = copy(end = end)

        companion object {
            @JvmStatic
            fun newSpec(margin: Float) = Spec(margin, margin, margin)
        }
    }
}
