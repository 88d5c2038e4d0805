/*
 * Shows a plain divider between home-screen sections, driven by HomeScreenDividerPresenter through
 * its View interface. The shared FACTORY inflates view_home_screen_divider against the parent
 * without attaching it. The presenter sets the top spacing, and isWide always reports true.
 */
package com.obdaro.android.ui.homescreen.views.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.obdaro.android.ui.homescreen.views.presenters.HomeScreenDividerPresenter
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.newssynergy.farm.R

internal class HomeScreenDividerViewHolder(itemView: View) : PresentableViewHolder<HomeScreenDividerPresenter.View, HomeScreenDividerPresenter>(itemView), HomeScreenDividerPresenter.View {
    companion object {
        @JvmField
        val FACTORY: ViewHolderFactory<HomeScreenDividerViewHolder> = object :
            ViewHolderFactory<HomeScreenDividerViewHolder> {
            override fun getViewHolderType(): Class<HomeScreenDividerViewHolder> =
                HomeScreenDividerViewHolder::class.java

            override fun createViewHolder(parent: ViewGroup): HomeScreenDividerViewHolder =
                HomeScreenDividerViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.view_home_screen_divider, parent, false)
                )
        }
    }

    /**
     * This replaces all padding, so left, right and bottom become 0 and any padding set in the
     * layout is lost. The value is applied as padding even though the parameter is called
     * topMargin.
     */
    override fun setTopPadding(topMargin: Int) {
        itemView.setPadding(0, topMargin, 0, 0)
    }

    override val isWide: Boolean
        get() = true
}
