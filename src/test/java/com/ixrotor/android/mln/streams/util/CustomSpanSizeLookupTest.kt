/*
 * Tests CustomSpanSizeLookup over a two-column grid whose first item is a wide Note. Spans default
 * to the item's isWide, while spans set by position override them and shift with insertions and
 * removals as list entries do.
 */
package com.ixrotor.android.mln.streams.util

import android.app.Application
import com.ixrotor.android.mln.streams.adapter.Note
import com.ixrotor.android.mln.streams.adapter.Presenters
import com.ixrotor.android.mln.streams.adapter.StreamDataListAdapter
import com.ixrotor.android.mln.streams.adapter.extension
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CustomSpanSizeLookupTest {
    private val adapter = StreamDataListAdapter(listOf(extension(Note::class.java, Presenters(), "note"))).apply {
        setData(listOf(Note("wide", isWide = true), Note("a"), Note("b"), Note("c")))
    }
    /**
     * Two columns, so a wide item spans 2 and the others 1.
     */
    private val lookup = CustomSpanSizeLookup(2, adapter)

    private fun spans() = (0 until adapter.itemCount).map { lookup.getSpanSize(it) }

    @Test
    fun wideItemsFillTheRowAndSetSpansMoveLikeListEntries() {
        assertEquals(listOf(2, 1, 1, 1), spans())

        lookup.addSpanAt(2, true)
        lookup.addSpanAt(0, false)
        // The span set at 2 moved to 3 when one was added before it.
        assertEquals(listOf(1, 1, 1, 2), spans())

        lookup.removeSpanAt(0)
        // Removing the entry at 0 moves the set span from 3 back to 2, and position 0 falls back
        // to the wide item's default of 2.
        assertEquals(listOf(2, 1, 2, 1), spans())

        lookup.clear()
        // clear drops every set span and the defaults with them, so all positions give 1 until
        // setAdapter reads the items' widths again.
        assertEquals(listOf(1, 1, 1, 1), spans())
        lookup.setAdapter(adapter)
        assertEquals(listOf(2, 1, 1, 1), spans())
    }
}
