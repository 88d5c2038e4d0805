/*
 * Backs a list row that shows a horizontal strip of push topic cards above a "see all" link. The
 * constructor looks up both views, adds a margin decoration to the inner RecyclerView and wires
 * the link to open the alerts customization screen. ScrollablePresenter passes the topic list to
 * setData, which puts a fresh StreamDataListAdapter and a horizontal LinearLayoutManager on the
 * inner list each time. Row creation goes through the nested Factory, which inflates the row
 * layout and builds the holder.
 */
package com.obdaro.android.ui.subscription.view

import android.content.Intent
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obdaro.android.data.push.data.PushType
import com.obdaro.android.ui.alertcustomization.view.AlertsCustomizationActivity
import com.obdaro.android.ui.subscription.model.PushTopicData
import com.obdaro.android.ui.subscription.viewmodel.ScrollablePresenter
import com.obdaro.android.ui.utils.components.StreamExtensionBuilder
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.kotlin.extensions.findView
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.StreamDataListAdapter
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.ixrotor.android.mln.streams.util.MarginItemDecoration
import com.ixrotor.android.mln.streams.util.MarginItemDecoration.Spec
import com.wsi.mapsdk.R

class ScrollableViewHolder(itemView: View) : PresentableViewHolder<ScrollablePresenter.View, ScrollablePresenter>(itemView), ScrollablePresenter.View, MarginItemDecoration.Augmentor {

    private val recyclerView: RecyclerView
    private val seeAllTextView: TextView

    private var streamAdapter: StreamDataListAdapter? = null

    init {
        recyclerView = itemView.findView(R.id.recycler_view)
        seeAllTextView = itemView.findView(com.newssynergy.farm.R.id.see_all)
        val margin = context.resources.getDimension(com.newssynergy.farm.R.dimen.push_topics_card_spacing)
        // The decoration is added once here and not in setData, because every addItemDecoration
        // call stacks another decoration and the spacing would grow on each rebind; the spacing
        // dimension goes in one spec and a fixed 10f in the other.
        recyclerView.addItemDecoration(MarginItemDecoration(Spec.newSpec(margin), Spec.newSpec(10f)))
        seeAllTextView.setOnClickListener { navigate() }
    }

    /**
     * Augmentor hook: sets the top, left and right of the given rect to 0 and leaves bottom as it
     * was.
     */
    override fun onAugmentMargins(outRect: Rect) {
        outRect.top = 0
        outRect.left = 0
        outRect.right = 0
    }

    private fun navigate() {
        // The screen always opens for PushType.NEWS, whatever topics the strip is showing.
        val intent: Intent = AlertsCustomizationActivity.getLaunchIntent(context, PushType.NEWS)
        context.startActivity(intent)
    }

    /**
     * Each call drops the previous adapter and builds a new one from the same extensions, so a
     * rebind fully replaces the cards; an empty list leaves the strip with no items.
     */
    override fun setData(dataList: List<PushTopicData>) {
        val extensions = StreamExtensionBuilder().pushTopicCard(true).createExtensions()
        streamAdapter = StreamDataListAdapter(extensions)
        streamAdapter!!.setData(dataList)
        streamAdapter?.notifyDataSetChanged()
        recyclerView.adapter = streamAdapter
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    }

    /**
     * Does nothing, so the adapter and its cards stay on the inner list after detach until the
     * next setData.
     */
    override fun detach() {
    }

    class Factory : ViewHolderFactory<ScrollableViewHolder> {

        override fun createViewHolder(parent: ViewGroup): ScrollableViewHolder {
            // Inflated with attachToRoot false, since the RecyclerView adds the row to its parent
            // itself.
            val view = LayoutInflater.from(parent.context)
                .inflate(com.newssynergy.farm.R.layout.view_scrollable_viewholder, parent, false)
            return ScrollableViewHolder(view)
        }

        override fun getViewHolderType(): Class<ScrollableViewHolder> {
            return ScrollableViewHolder::class.java
        }
    }
}
