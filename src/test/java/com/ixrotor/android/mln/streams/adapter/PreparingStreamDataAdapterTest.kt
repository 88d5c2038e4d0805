/*
 * Tests PreparingStreamDataAdapter, which keeps an item out of the visible list until its
 * presenter is prepared. Notes get a NotePresenter that holds on to its prepare listener, so each
 * test finishes or backgrounds preparation by hand; photos get a PlainPresenter. An observer
 * records the start of every inserted range, to check where a late item appears.
 */
package com.ixrotor.android.mln.streams.adapter

import android.app.Application
import androidx.recyclerview.widget.RecyclerView
import com.ixrotor.android.mln.streams.adapter.preparable.PreparingStreamDataAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PreparingStreamDataAdapterTest {
    /**
     * Each created NotePresenter, keyed by item id, so a test can reach a given note's listener.
     */
    private val made = mutableMapOf<String, NotePresenter>()

    // Notes get preparable presenters, photos plain ones.
    private val adapter = PreparingStreamDataAdapter(
        listOf(
            extension(Note::class.java, Presenters(create = { NotePresenter(it).also { p -> made[it.id] = p } }), "note"),
            extension(Photo::class.java, Presenters(create = ::PlainPresenter), "photo")
        )
    )
    private val inserted = mutableListOf<Int>()

    init {
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                inserted.add(positionStart)
            }
        })
    }

    private fun shownIds() = (0 until adapter.itemCount).map { adapter.getCell(it).data.id }

    @Test
    fun showsAnItemOnceItsPresenterIsPreparedAndPreparesItOnce() {
        val first = Photo("p1")
        val note = Note("n")
        val data = listOf(first, note, Photo("p2"))
        adapter.setData(data)
        // The note waits on its preparation, so only the two photos are shown.
        assertEquals(listOf("p1", "p2"), shownIds())

        made.getValue("n").listener!!.onPrepComplete()
        // Completion inserts the note at its place in the data, position 1, with a single
        // insertion notice.
        assertEquals(listOf(1), inserted)
        assertEquals(listOf("p1", "n", "p2"), shownIds())

        // The same items set again keep their presenters, so nothing is prepared twice.
        val presenter = made.getValue("n")
        adapter.setData(listOf(note, first))
        // After the reorder the note is first, and its cell still holds the presenter made for the
        // first setData.
        assertSame(presenter, adapter.getCell(0).presenter)
        assertEquals(1, presenter.prepareCount)
        assertEquals(listOf("n", "p1"), shownIds())
    }

    @Test
    fun showsBackgroundedItemsAndCancelsDroppedOnes() {
        val waiting = Note("w")
        val backgrounded = Note("b")
        adapter.setData(listOf(waiting, backgrounded))
        val waitingPresenter = made.getValue("w")

        made.getValue("b").listener!!.onPrepBackgrounded()
        // A backgrounded preparation shows its item at once, while the note still waiting stays
        // hidden.
        assertEquals(listOf("b"), shownIds())

        adapter.setData(listOf(backgrounded))
        // Leaving the waiting note out of the new data cancels its preparation.
        assertTrue(waitingPresenter.cancelled)
        // A late answer for a dropped item changes nothing.
        waitingPresenter.listener!!.onPrepComplete()
        assertEquals(listOf("b"), shownIds())
        // The only insertion was b at position 0; the late completion sent none.
        assertEquals(listOf(0), inserted)
    }
}
