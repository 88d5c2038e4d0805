package com.ixrotor.android.mln.streams.util

import androidx.recyclerview.widget.RecyclerView

/**
 * Tells the listener whether the adapter it is registered on is empty after each change.
 */
class EmptyRecyclerViewWatcher(
    private val adapter: RecyclerView.Adapter<*>,
    private val listener: OnEmptyStatusListener
) : RecyclerView.AdapterDataObserver() {
    override fun onChanged() = listener.onEmpty(adapter.itemCount == 0)

    override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = onChanged()

    override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = onChanged()

    interface OnEmptyStatusListener {
        fun onEmpty(empty: Boolean)
    }
}
