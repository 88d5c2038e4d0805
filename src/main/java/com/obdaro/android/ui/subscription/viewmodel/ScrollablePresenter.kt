package com.obdaro.android.ui.subscription.viewmodel

import com.obdaro.android.ui.subscription.model.PushTopicData
import com.obdaro.android.ui.subscription.model.ScrollableData
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

/**
 * Presenter for the scrolling row; it hands the whole topic list to the view in one call.
 */
class ScrollablePresenter(private var data: ScrollableData) : ListPresenter<ScrollablePresenter.View> {

    private var viewRef: View? = null

    override fun detach() {
        // Forget the view so a recycled view is bound again on the next attach.
        viewRef = null
    }

    override fun attachView(view: View) {
        // Attaching the view that is still attached is skipped, so the view does not rebuild its
        // adapter for nothing.
        if (view == viewRef) {
            return
        }

        // This reference is strong; detach clears it, so the next attach always binds.
        viewRef = view

        view.setData(data.dataList)
    }

    override fun getViewType(): Class<View> {
        return View::class.java
    }

    interface View {

        fun setData(dataList: List<PushTopicData>)

        fun detach()

    }

    class Factory : StreamAdapter.PresenterFactory<ScrollableData, ScrollablePresenter.View, ScrollablePresenter> {

        override fun canCreate(data: ScrollableData): Boolean {
            return true
        }

        override fun createPresenter(data: ScrollableData): ScrollablePresenter {
            return ScrollablePresenter(data)
        }
    }
}
