/*
 * Shows a header row in a stream list, built from either a date-topper item or a text item. A
 * factory is registered for each data type, and both create this same presenter. When a view
 * attaches, the presenter pushes the date and notification count, or the text, into it. Detaching
 * only clears the stored view reference.
 */
package com.obdaro.android.ui.notifications.viewmodel

import com.obdaro.android.ui.alertcustomization.data.TextData
import com.obdaro.android.ui.utils.components.datetopper.DateTopperData
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter
import com.ixrotor.android.mln.streams.adapter.StreamData
import org.threeten.bp.ZonedDateTime

class NotificationListHeaderPresenter(val data : StreamData)  : ListPresenter<NotificationListHeaderPresenter.View> {
    private var viewRef by WeakRef<View>()
    override fun attachView(view: View) {
        viewRef = view
        // The two type checks are independent, so data of neither type leaves the view untouched.
        if (data is DateTopperData)
        {
            view.setDate(data.zonedDateTime)
            view.setNotificationsCount(data.notificationsNumber)
        }

        if (data is TextData) {
            view.setText(data)
        }
    }

    override fun detach() {
        viewRef = null
    }

    interface View {
        fun setDate(zonedDateTime: ZonedDateTime)
        fun setNotificationsCount(count: Int)
        fun setText(data: TextData)
    }
    override fun getViewType() = View::class.java;

    /**
     * `canCreate` always returns true, so every `DateTopperData` item in the stream gets a header
     * presenter.
     */
    class DateFactory : StreamAdapter.PresenterFactory<DateTopperData, View, NotificationListHeaderPresenter> {
        override fun canCreate(data: DateTopperData) = true

        override fun createPresenter(data: DateTopperData) = NotificationListHeaderPresenter(data)
    }

    /**
     * Like `DateFactory`, this accepts every item of its type and produces the same presenter and
     * `View` type.
     */
    class TextFactory : StreamAdapter.PresenterFactory<TextData, View, NotificationListHeaderPresenter> {
        override fun canCreate(data: TextData) = true

        override fun createPresenter(data: TextData) = NotificationListHeaderPresenter(data)
    }
}
