/*
 * Renders a date-topper row through a single TextView, which DateTopperPresenter fills with either
 * an uppercased date label or text supplied by the item. The holder is itself the presenter's
 * View. Its margin hook reads back the displayed text to choose spacing, so margins reflect
 * whatever text was last bound. Factory inflates the row layout for the stream adapter.
 */
package com.obdaro.android.ui.utils.components.datetopper

import android.graphics.Rect
import android.graphics.Typeface
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.obdaro.android.ui.alertcustomization.data.TextData
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.utils.formatters.DateFormatter
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.ixrotor.android.mln.streams.util.MarginItemDecoration
import com.newssynergy.farm.R

import java.util.Locale

import kotlin.math.roundToInt

import org.threeten.bp.ZonedDateTime

class DateTopperViewHolder(itemView: View) :
  PresentableViewHolder<DateTopperPresenter.View, DateTopperPresenter>(itemView),
  DateTopperPresenter.View, MarginItemDecoration.Augmentor {

  /**
   * Fails at construction, naming the resource entry, if the layout has no TextView with this id.
   */
  private val textView = itemView.findViewById<View>(R.id.date_text) as? TextView ?: error(
    "Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.date_text)} and type TextView"
  )

  init {
    // The theme tint is only the starting color: setText may override it, and setDate never
    // restores it when the holder is reused.
    textView.setTextColor(AppStateManager.getAppThemeTinter().color)
  }

  override fun setText(data: TextData) {
    textView.apply {
      gravity = Gravity.CENTER_HORIZONTAL
      // Passing the current typeface keeps its family but forces normal weight.
      typeface = Typeface.create(typeface, Typeface.NORMAL)
      text = data.getText()
      data.getTextColor()?.also {
        textView.setTextColor(it)
      }
    }
  }

  override fun setDate(zonedDateTime: ZonedDateTime) {
    textView.text =
      DateFormatter.formatNotificationDateTopper(
        context.resources,
        zonedDateTime
      ).uppercase(Locale.getDefault())

    val container = itemView.findViewById<View>(R.id.container) as? ConstraintLayout ?: error(
      "Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.container)} and type ConstraintLayout"
    )
    container.setBackgroundColor(
      ContextCompat.getColor(
        context,
        R.color.background
      )
    )

  }

  override fun onAugmentMargins(outRect: Rect) {
    outRect.apply {
      // The extra top margin applies only when the displayed text equals the uppercased today
      // string, so a text item with exactly that text gets it too. Other rows keep whatever top
      // value outRect already held.
      left = context.resources.getDimension(R.dimen.date_topper_left).roundToInt()
      // The "today" header gets an extra top margin
      if (textView.text ==
        context.resources.getString(R.string.date_format_today).uppercase(Locale.getDefault())
      ) {
        top = context.resources.getDimension(R.dimen.date_topper_top).roundToInt()
      }
    }
  }

  class Factory() : ViewHolderFactory<DateTopperViewHolder> {
    override fun createViewHolder(parent: ViewGroup): DateTopperViewHolder {
      return DateTopperViewHolder(
        LayoutInflater.from(parent.context).inflate(
          R.layout.view_date_topper,
          parent, false
        )
      )
    }

    override fun getViewHolderType(): Class<DateTopperViewHolder> {
      return DateTopperViewHolder::class.java
    }
  }
}
