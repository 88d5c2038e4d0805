/*
 * Applies a divider's top margin to its view as top padding when attached, and holds the view
 * through WeakRef until detach clears it. The nested Factory creates one presenter per divider
 * data item and accepts every divider.
 */
package com.obdaro.android.ui.homescreen.views.presenters

import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

internal class HomeScreenDividerPresenter(val data: HomeScreenDividerData) : ListPresenter<HomeScreenDividerPresenter.View>
{

    override fun getViewType(): Class<View> =
        View::class.java


    private var viewRef: View? by WeakRef(null)

    override fun attachView(view: View)
    {
        this.viewRef = view

        view.setTopPadding(data.topMargin)
    }

    override fun detach()
    {
        this.viewRef = null
    }


    internal interface View
    {
        val isWide: Boolean
        fun setTopPadding(topMargin: Int)
    }

    internal class Factory : StreamAdapter.PresenterFactory<HomeScreenDividerData, View, HomeScreenDividerPresenter>
    {
        override fun createPresenter(data: HomeScreenDividerData): HomeScreenDividerPresenter
        {
            return HomeScreenDividerPresenter(data)
        }

        /**
         * Accepts every divider, whatever its flag or margin.
         */
        override fun canCreate(data: HomeScreenDividerData): Boolean
        {
            return true
        }
    }
}
