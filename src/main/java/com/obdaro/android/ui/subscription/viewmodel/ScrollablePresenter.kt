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
        // Nothing to clean up at this point.
    }

    override fun attachView(view: View) {
        // Rebinding the same view is skipped, so the view does not rebuild its adapter for
        // nothing.
        if (view == viewRef) {
            return
        }

        // This reference is strong and detach never clears it, so it is only replaced when a
        // different view is attached.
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
