/*
 * Keeps stream items as an in-memory list of cells that StreamAdapter.Mutable reads by position,
 * and also serves as a Nativo section adapter.
 */
package com.ixrotor.android.mln.streams.adapter

import android.view.View
import net.nativo.sdk.ntvadtype.NtvBaseInterface
import net.nativo.sdk.ntvcore.NtvAdData
import net.nativo.sdk.ntvcore.NtvSectionAdapter

class StreamDataListAdapter(extensions: List<StreamAdapter.Extension<*, *, *, *, *, *>>) : StreamAdapter.Mutable(extensions), NtvSectionAdapter {
    /**
     * List order is display order, and every position argument indexes it directly.
     */
    private val cellList = mutableListOf<Cell<*, *, *>>()

    override fun getCell(position: Int) = cellList[position]

    override fun getItemCount() = cellList.size

    /**
     * A position equal to the size appends, and any later cells shift right.
     */
    override fun addData(position: Int, data: StreamData) {
        createCell(data)
            .let { cellList.add(position, it) }
    }

    /**
     * Hands back the removed cell's data; an out-of-range position throws.
     */
    override fun removeData(position: Int) = cellList
        .removeAt(position).data

    /**
     * The removal shifts indices first, so moving from 0 to 2 in [a,b,c,d] gives [b,c,a,d].
     */
    override fun moveData(from: Int, to: Int) {
        cellList.removeAt(from)
            .let { cellList.add(to, it) }
    }

    /**
     * Clearing first means an empty list leaves no cells.
     */
    override fun setData(dataList: List<StreamData>) {
        cellList.clear()
        createCellsFromList(dataList).let { cellList.addAll(it) }
    }

    override fun hasbuiltView(view: View, ntvBaseInterface: NtvBaseInterface, ntvAdData: NtvAdData) {
    }

    override fun needsDisplayLandingPage(sectionUrl: String, adId: Int) {
    }

    override fun registerLayoutClassForIndex(i: Int, ntvAdTemplateType: NtvAdData.NtvAdTemplateType): Class<*>? = null

    override fun needsDisplayClickOutURL(sectionUrl: String, contentUrl: String) {
    }

    override fun onReceiveAd(sectionUrl: String, ntvAdData: NtvAdData) {
    }

    override fun onFail(sectionUrl: String) {
    }

    override fun shouldPlaceAdAtIndex(s: String, i: Int): Boolean = true
}
