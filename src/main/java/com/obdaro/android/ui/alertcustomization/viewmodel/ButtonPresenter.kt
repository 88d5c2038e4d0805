/*
 * Binds one ButtonData to a list row view for the stream adapter. The Factory accepts every
 * ButtonData and wraps it in a presenter. attachView passes the data to the view at once and keeps
 * only a weak reference to it, which detach clears.
 */
package com.obdaro.android.ui.alertcustomization.viewmodel

import com.obdaro.android.ui.alertcustomization.data.ButtonData
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

class ButtonPresenter(private val data: ButtonData) : ListPresenter<ButtonPresenter.View>
{
    interface View
    {
        fun setData(data: ButtonData)
    }

    class Factory : StreamAdapter.PresenterFactory<ButtonData, View, ButtonPresenter>
    {
        override fun canCreate(data: ButtonData): Boolean = true
        override fun createPresenter(data: ButtonData): ButtonPresenter = ButtonPresenter(data)
    }

    override fun getViewType(): Class<View> = View::class.java
    override fun attachView(view: View) { viewRef = view; view.setData(data) }
    override fun detach() { viewRef = null }
    private var viewRef by WeakRef<View?>(null)
}
