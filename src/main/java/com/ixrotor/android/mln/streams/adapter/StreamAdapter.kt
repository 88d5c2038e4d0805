package com.ixrotor.android.mln.streams.adapter

import android.view.ViewGroup
import com.ixrotor.android.mln.streams.adapter.hookable.HookableAdapter

/**
 * Renders a stream of [StreamData] through extensions. Each extension pairs a data class with a
 * presenter factory and a view holder factory; an item goes to the first extension whose class
 * matches and whose factory accepts it, and the item's view type is that extension's index.
 *
 * Presenters are created with the cells, so they exist before any view is bound; a presenter is
 * attached to a view holder on bind and detached when the holder is recycled or rebound.
 */
abstract class StreamAdapter(
    private val extensions: List<Extension<*, *, *, *, *, *>>
) : HookableAdapter<PresentableViewHolder<*, *>>() {

    abstract fun getCell(position: Int): Cell<*, *, *>

    /**
     * @throws IllegalArgumentException when no extension renders [data].
     */
    protected fun createCell(data: StreamData): Cell<*, *, *> {
        val index = extensions.indexOfFirst { it.shouldExtend(data) }
        require(index >= 0) { "No stream extension renders $data" }
        return extensions[index].createCell(data, index)
    }

    protected fun createCellsFromList(list: List<StreamData>): List<Cell<*, *, *>> = list.map { createCell(it) }

    override fun getItemViewType(position: Int): Int = getCell(position).viewType

    /**
     * Derived from the item's [StreamData.id], so it follows the item when positions shift.
     */
    override fun getItemId(position: Int): Long = getCell(position).data.id.hashCode().toLong()

    override fun onCreateHookedViewHolder(parent: ViewGroup, viewType: Int): PresentableViewHolder<*, *> =
        extensions[viewType].viewHolderFactory.createViewHolder(parent)

    @Suppress("UNCHECKED_CAST")
    override fun onBindHookedViewHolder(holder: PresentableViewHolder<*, *>, position: Int) {
        (holder as PresentableViewHolder<Any?, ListPresenter<Any?>>)
            .bind(getCell(position).presenter as ListPresenter<Any?>)
    }

    override fun onViewRecycled(holder: PresentableViewHolder<*, *>) {
        holder.unbind()
    }

    override fun onViewAttachedToWindow(holder: PresentableViewHolder<*, *>) {
        holder.dispatchVisibilityChange(true)
    }

    override fun onViewDetachedFromWindow(holder: PresentableViewHolder<*, *>) {
        holder.dispatchVisibilityChange(false)
    }

    /**
     * An item of the stream with the presenter made for it and its view type.
     */
    class Cell<D : StreamData, P : ListPresenter<*>, VH : PresentableViewHolder<*, *>>(
        val data: D,
        val presenter: P,
        internal val viewType: Int
    )

    interface Extendable {
        /**
         * True when this extension renders [data].
         */
        fun shouldExtend(data: StreamData): Boolean
    }

    class Extension<D : StreamData, V, P : ListPresenter<V>, VH : PresentableViewHolder<V, P>,
            PF : PresenterFactory<D, V, P>, VF : ViewHolderFactory<VH>>(
        private val dataClass: Class<D>,
        val presenterFactory: PF,
        val viewHolderFactory: VF
    ) : Extendable {
        override fun shouldExtend(data: StreamData): Boolean =
            dataClass.isInstance(data) && presenterFactory.canCreate(dataClass.cast(data))

        internal fun createCell(data: StreamData, viewType: Int): Cell<D, P, VH> =
            dataClass.cast(data).let { Cell(it, presenterFactory.createPresenter(it), viewType) }
    }

    interface PresenterFactory<D : StreamData, V, P : ListPresenter<V>> {
        fun canCreate(data: D): Boolean
        fun createPresenter(data: D): P
    }

    /**
     * A stream whose items can be changed in place; callers notify the adapter themselves.
     */
    abstract class Mutable(extensions: List<Extension<*, *, *, *, *, *>>) : StreamAdapter(extensions) {
        abstract fun addData(position: Int, data: StreamData)
        abstract fun removeData(position: Int): StreamData
        abstract fun moveData(from: Int, to: Int)
        abstract fun setData(dataList: List<StreamData>)
    }
}
