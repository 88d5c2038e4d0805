package com.ixrotor.android.mln.streams.util

import androidx.recyclerview.widget.GridLayoutManager
import com.ixrotor.android.mln.streams.adapter.StreamAdapter
import java.util.TreeMap

/**
 * Gives wide items ([StreamDataUtils.isWide]) the full row and the others one column, unless a
 * span was set for the position with [addSpanAt].
 */
class CustomSpanSizeLookup(private val spanCount: Int, adapter: StreamAdapter) : GridLayoutManager.SpanSizeLookup() {
    private var adapter: StreamAdapter? = adapter

    /**
     * Spans set by position. They move like list entries: adding or removing one shifts every
     * later position, so they stay in step with the list the owner edits alongside.
     */
    private val spans = TreeMap<Int, Boolean>()

    fun setAdapter(adapter: StreamAdapter) {
        this.adapter = adapter
    }

    fun addSpanAt(position: Int, fullSpan: Boolean) {
        shiftFrom(position, 1)
        spans[position] = fullSpan
    }

    fun removeSpanAt(position: Int) {
        spans.remove(position)
        shiftFrom(position + 1, -1)
    }

    /**
     * Drops the set spans and the adapter; spans resolve from the data again after [setAdapter].
     */
    fun clear() {
        spans.clear()
        adapter = null
    }

    override fun getSpanSize(position: Int): Int {
        val fullSpan = spans[position]
            ?: adapter?.takeIf { position < it.itemCount }?.let { StreamDataUtils.isWide(it.getCell(position).data) }
            ?: false
        return if (fullSpan) spanCount else 1
    }

    private fun shiftFrom(position: Int, offset: Int) {
        val moved = spans.tailMap(position, true).entries.map { it.key to it.value }
        moved.forEach { spans.remove(it.first) }
        moved.forEach { (key, value) -> spans[key + offset] = value }
    }
}
