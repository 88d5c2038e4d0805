/*
 * Binds one GAM stream display ad to a list row view. A Factory, built with a wide flag, creates
 * one presenter per data item. attachView pushes the data and flag into the view, and detach tells
 * the view to release itself before the reference is dropped.
 */
package com.obdaro.android.ui.ads.viewmodel

import com.obdaro.android.data.ads.networks.gam.stream.GamAdStreamDisplayData
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

class GamStreamDisplayAdPresenter(private val data: GamAdStreamDisplayData, private val isWide: Boolean) : ListPresenter<GamStreamDisplayAdPresenter.View> {
    private var viewRef: View? by WeakRef(null)

    override fun getViewType(): Class<View> = View::class.java
    override fun attachView(view: View) {
        viewRef = view
        view.setData(data, isWide)
    }

    /**
     * Calls the view's own detach first so it can clean up before the presenter forgets it; with
     * no view attached, nothing happens.
     */
    override fun detach() {
        viewRef?.detach()
        viewRef = null
    }

    interface View {
        fun setData(data: GamAdStreamDisplayData, isWide: Boolean)
        fun detach()
    }

    class Factory(private val isWide: Boolean): StreamAdapter.PresenterFactory<GamAdStreamDisplayData, View, GamStreamDisplayAdPresenter> {
        override fun canCreate(data: GamAdStreamDisplayData) = true
        override fun createPresenter(data: GamAdStreamDisplayData): GamStreamDisplayAdPresenter = GamStreamDisplayAdPresenter(data, isWide)
    }

}
