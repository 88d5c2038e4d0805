package com.ixrotor.android.mln.streams.adapter.preparable

import com.ixrotor.android.mln.streams.adapter.StreamAdapter
import com.ixrotor.android.mln.streams.adapter.StreamData
import java.util.IdentityHashMap

/**
 * A stream adapter that keeps an item out of the stream until its presenter, when [Preparable],
 * reports that it is prepared or that preparation went to the background. An item revealed later
 * is notified as inserted at its place.
 *
 * Presenters are made once per item (by identity) and kept while the item stays in the data, so
 * setting the data again does not prepare the same items again.
 */
class PreparingStreamDataAdapter(
    extensions: List<StreamAdapter.Extension<*, *, *, *, *, *>>
) : StreamAdapter(extensions) {
    /**
     * The list last given to [setData], kept as given: changes the owner makes to it show after
     * the owner notifies the adapter.
     */
    private var dataList: List<StreamData> = emptyList()
    private val cells = IdentityHashMap<StreamData, Cell<*, *, *>>()
    private val preparing = mutableSetOf<Cell<*, *, *>>()
    private var isSettingData = false

    private val shownCells: List<Cell<*, *, *>>
        get() = dataList.map { cellFor(it) }.filter { it !in preparing }

    /**
     * The cell of [data], made and prepared on first use; an item that finishes preparing here is
     * included under the owner's notification without one of its own.
     */
    private fun cellFor(data: StreamData): Cell<*, *, *> = cells[data] ?: run {
        val wasSettingData = isSettingData
        isSettingData = true
        createCell(data).also { cells[data] = it; prepare(it); isSettingData = wasSettingData }
    }

    override fun getCell(position: Int): Cell<*, *, *> = shownCells[position]

    override fun getItemCount(): Int = shownCells.size

    /**
     * The caller notifies the change; items that finish preparing during this call are included
     * without a notification of their own.
     */
    fun setData(dataList: List<StreamData>) {
        isSettingData = true
        this.dataList = dataList
        val kept = IdentityHashMap<StreamData, Unit>().apply { dataList.forEach { put(it, Unit) } }
        cells.entries.removeAll { (data, cell) ->
            val gone = !kept.containsKey(data)
            // A dropped item still preparing has its preparation cancelled.
            if (gone && preparing.remove(cell)) (cell.presenter as Preparable).cancelPrepare()
            gone
        }
        dataList.forEach { data ->
            if (!cells.containsKey(data)) createCell(data).also { cells[data] = it; prepare(it) }
        }
        isSettingData = false
    }

    private fun prepare(cell: Cell<*, *, *>) {
        val presenter = cell.presenter as? Preparable ?: return
        preparing.add(cell)
        presenter.prepare(object : Preparable.PrepListener {
            override fun onPrepComplete() = reveal(cell)
            override fun onPrepBackgrounded() = reveal(cell)
        })
    }

    private fun reveal(cell: Cell<*, *, *>) {
        if (!preparing.remove(cell) || isSettingData) return
        val position = shownCells.indexOf(cell)
        if (position >= 0) notifyItemInserted(position)
    }
}
