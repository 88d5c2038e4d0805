/*
 * Binds one stream item to a date-topper view. attachView stores the view and then pushes either
 * the date of a DateTopperData or the whole TextData; detach clears the reference. The two
 * factories let the stream adapter build this presenter for either item type, and each accepts
 * every item it is offered.
 */
package com.obdaro.android.ui.utils.components.datetopper

import com.obdaro.android.ui.alertcustomization.data.TextData
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter
import com.ixrotor.android.mln.streams.adapter.StreamData

import org.threeten.bp.ZonedDateTime

class DateTopperPresenter(val data: StreamData) :
  ListPresenter<DateTopperPresenter.View> {

  /**
   * Stored through the WeakRef delegate; within this class it is only assigned, never read.
   */
  private var viewRef: View? by WeakRef(null)

  override fun attachView(view: View) {
    viewRef = view

    // Any StreamData that is neither type is attached without any call to the view.
    if (data is DateTopperData) {
      view.setDate(data.zonedDateTime)
    }

    if (data is TextData) {
      view.setText(data)
    }
  }

  override fun detach() {
    viewRef = null
  }

  override fun getViewType(): Class<View> {
    return View::class.java
  }

  class TextFactory : StreamAdapter.PresenterFactory<TextData, View, DateTopperPresenter> {
    override fun canCreate(data: TextData): Boolean = true
    override fun createPresenter(data: TextData): DateTopperPresenter {
      return DateTopperPresenter(data)
    }
  }

  class DateFactory : StreamAdapter.PresenterFactory<DateTopperData, View, DateTopperPresenter> {
    override fun canCreate(data: DateTopperData): Boolean = true

    override fun createPresenter(data: DateTopperData): DateTopperPresenter {
      return DateTopperPresenter(data)
    }
  }

  interface View {
    fun setDate(zonedDateTime: ZonedDateTime)
    fun setText(data: TextData)
  }
}
