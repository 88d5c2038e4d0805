/*
 * Hooks a RecyclerView adapter so that each bind asks the Nativo SDK to place a registered ad into
 * the bound cell's view. Ads are registered by cell id through trackAd, which must be called
 * before that cell binds. On bind, the adapter's item id for the position is looked up among those
 * ids. Attach, removal and view-holder creation go straight to a SimpleHook delegate.
 */
package com.obdaro.android.data.ads.networks.nativo.stream

import android.util.SparseArray
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ixrotor.android.mln.streams.adapter.hookable.HookableAdapter
import net.nativo.sdk.NativoSDK
import net.nativo.sdk.ntvcore.NtvAdData
import net.nativo.sdk.ntvcore.NtvSectionAdapter

class NativoTrackingHook(private val recyclerView: RecyclerView) : HookableAdapter.AdapterHook<RecyclerView.ViewHolder> {
    private val delegate: HookableAdapter.SimpleHook<RecyclerView.ViewHolder> = HookableAdapter.SimpleHook<RecyclerView.ViewHolder>()
    /**
     * Registering the same cell id again replaces its earlier ad.
     */
    private val trackingSlots: SparseArray<NtvAdData> = SparseArray<NtvAdData>()

    fun trackAd(cellId: Int, ad: NtvAdData) {
        trackingSlots.put(cellId, ad)
    }

    /**
     * Item ids are narrowed with toInt, so a registered cell id must equal that narrowed value.
     */
    override fun onBindViewHolder(adapter: HookableAdapter<*>, holder: RecyclerView.ViewHolder, position: Int) {
        // get the itemId as int to match sparseArray ad id
        val itemId = adapter.getItemId(position).toInt()

        // cast the adapter as NtvSectionAdapter for use with placeAdInView, return if not possible
        val ntvAdapter = adapter as? NtvSectionAdapter ?: return

        val ad = trackingSlots.get(itemId) ?: return

        NativoSDK.getInstance().placeAdInView(
            holder.itemView, recyclerView as ViewGroup,
            ad.sectionUrl, position,
            ntvAdapter, emptyMap<String, Any>()
        )
    }

    override fun onHookAttached(adapter: HookableAdapter<*>) {
        delegate.onHookAttached(adapter)
    }

    override fun onHookRemoved(adapter: HookableAdapter<*>) {
        delegate.onHookRemoved(adapter)
    }

    override fun onViewHolderCreated(adapter: HookableAdapter<*>, holder: RecyclerView.ViewHolder) {
        delegate.onViewHolderCreated(adapter, holder)
    }
}
