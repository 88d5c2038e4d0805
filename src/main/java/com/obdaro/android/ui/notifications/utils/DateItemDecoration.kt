/*
 * Adds vertical spacing around date topper rows in a RecyclerView and leaves every other row to
 * the default offsets.
 */
package com.obdaro.android.ui.notifications.utils

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.obdaro.android.ui.utils.components.datetopper.DateTopperViewHolder
import com.newssynergy.farm.R

import kotlin.math.roundToInt

class DateItemDecoration : RecyclerView.ItemDecoration() {
  private fun shouldDecorate(view: View, parent: RecyclerView) =
      parent.getChildViewHolder(view) is DateTopperViewHolder

  override fun getItemOffsets(
      outRect: Rect,
      view: View,
      parent: RecyclerView,
      state: RecyclerView.State
  ) {
    if (shouldDecorate(view, parent)) {
      val top = view.context.resources.getDimension(R.dimen.date_topper_top)
      val bottom = view.context.resources.getDimension(R.dimen.date_topper_bottom)

      val adapterPosition = parent.getChildAdapterPosition(view)
      // The topper at adapter position 0 uses the bottom dimension on both sides, so the top of
      // the list gets no large gap. For example, with top 24px and bottom 8px, position 0 gets 8/8
      // and later toppers get 24/8.
      if (adapterPosition == 0) {
        outRect.set(0, bottom.roundToInt(), 0, bottom.roundToInt())
      } else {
        outRect.set(0, top.roundToInt(), 0, bottom.roundToInt())
      }
    } else {
      super.getItemOffsets(outRect, view, parent, state)
    }
  }
}
