package com.ixrotor.android.mln.streams.adapter

/**
 * Presents one stream item on a view of type [V], which the bound view holder implements.
 */
interface ListPresenter<V> {
    /**
     * The view interface; the adapter casts the view holder to it when attaching.
     */
    fun getViewType(): Class<V>

    fun attachView(view: V)

    fun detach()
}
