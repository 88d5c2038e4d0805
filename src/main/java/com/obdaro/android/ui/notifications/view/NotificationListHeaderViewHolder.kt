/*
 * Binds a notification section header row, showing a date or custom text in one TextView and a
 * notification count in another. Presenter calls write into views found in the inflated layout.
 * onAugmentMargins lets MarginItemDecoration add top space when the shown text is the uppercased
 * "today" string, which is the form setDate writes.
 */
package com.obdaro.android.ui.notifications.view

import android.graphics.Rect
import android.graphics.Typeface
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.obdaro.android.ui.alertcustomization.data.TextData
import com.obdaro.android.ui.notifications.viewmodel.NotificationListHeaderPresenter
import com.obdaro.android.ui.utils.formatters.DateFormatter
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.ixrotor.android.mln.streams.util.MarginItemDecoration
import com.newssynergy.farm.R

import java.util.Locale

import kotlin.math.roundToInt

import org.threeten.bp.ZonedDateTime

class NotificationListHeaderViewHolder(itemView: View) :
  PresentableViewHolder<NotificationListHeaderPresenter.View, NotificationListHeaderPresenter>(itemView),
  NotificationListHeaderPresenter.View,
  MarginItemDecoration.Augmentor {

  /**
   * Construction fails with IllegalStateException if date_text is missing or is not a TextView.
   */
  private val textView: TextView =
      itemView.findViewById<View>(R.id.date_text) as? TextView ?: throw IllegalStateException(
          "Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.date_text)} " +
              "and type TextView"
      )

  override fun setDate(zonedDateTime: ZonedDateTime) {
    // Uppercasing with the default locale produces the form that onAugmentMargins compares
    // against.
    textView.text = DateFormatter
        .formatNotificationDateTopper(context.resources, zonedDateTime)
        .uppercase(Locale.getDefault())
  }

  override fun setText(data: TextData) {
    textView.apply {
      gravity = Gravity.CENTER_HORIZONTAL

      // Make sure this header text is not bold
      typeface = Typeface.create(typeface, Typeface.NORMAL)

      text = data.getText()
      // A null colour leaves the previous text colour in place, which may come from an earlier
      // bind.
      data.getTextColor()?.let { setTextColor(it) }
    }
  }

  override fun setNotificationsCount(count: Int) {
    // Looked up on every call rather than cached, and throws like the date view if the view is
    // absent.
    val notificationsCountTextView =
        itemView.findViewById<View>(R.id.notifications_section_header_count) as? TextView
          ?: throw IllegalStateException("Unable to find view with id ${itemView.resources.getResourceEntryName(
              R.id.notifications_section_header_count
          )} and type TextView")
    notificationsCountTextView.text = count.toString()
  }

  override fun onAugmentMargins(outRect: Rect) {
    val text = textView.text
    val today = context.resources.getString(R.string.date_format_today)
        .uppercase(Locale.getDefault())
    // Only the exact uppercased today string matches, so text from setText gets the extra space
    // only if it is already in that form.
    if (text == today) {
      outRect.top = context.resources.getDimension(R.dimen.date_topper_top).roundToInt()
    }
  }

  class Factory : ViewHolderFactory<NotificationListHeaderViewHolder> {
    /**
     * attachToRoot is false because RecyclerView attaches the row itself.
     */
    override fun createViewHolder(parent: ViewGroup): NotificationListHeaderViewHolder =
        NotificationListHeaderViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.notifications_section_header, parent, false)
        )

    override fun getViewHolderType(): Class<NotificationListHeaderViewHolder> =
        NotificationListHeaderViewHolder::class.java
  }
}
