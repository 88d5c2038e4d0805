/*
 * Tests how StreamDataListAdapter routes items, using three extensions: two for Note, split on
 * isWide by their factories' canCreate, and one for Photo. Each extension gets its own view type
 * in list order, and its holder factory tags the holders it makes with a kind, which shows which
 * extension created a holder. The tests cover binding and detaching presenters, list edits,
 * refusing items no extension takes, and hooks.
 */
package com.ixrotor.android.mln.streams.adapter

import android.app.Application
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.ixrotor.android.mln.streams.adapter.hookable.HookableAdapter
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StreamDataListAdapterTest {
    private val parent = FrameLayout(RuntimeEnvironment.getApplication())

    // Two extensions for the same class, told apart by their presenter factories.
    private val adapter = StreamDataListAdapter(
        listOf(
            extension(Note::class.java, Presenters(accept = { !it.isWide }), "narrow"),
            extension(Note::class.java, Presenters(accept = { it.isWide }), "wide"),
            extension(Photo::class.java, Presenters(), "photo")
        )
    )

    /**
     * Creates a holder for the view type at that position and binds it, as RecyclerView would; the
     * cast holds because every extension here makes NoteHolder.
     */
    private fun holderFor(position: Int) =
        adapter.onCreateViewHolder(parent, adapter.getItemViewType(position)).also { adapter.onBindViewHolder(it, position) } as NoteHolder

    @Test
    fun routesItemsToTheirExtensionAndBindsPresenters() {
        adapter.setData(listOf(Note("a"), Note("b", isWide = true), Photo("p")))

        // Types follow extension order: the narrow note gets 0, the wide note 1 and the photo 2.
        assertEquals(listOf(0, 1, 2), (0..2).map { adapter.getItemViewType(it) })
        val holder = holderFor(1)
        assertEquals("wide", holder.kind)
        assertEquals("b", holder.shown)
        val first = adapter.getCell(1).presenter as NotePresenter
        // Binding attaches the cell's presenter to the holder, which then shows the item id.
        assertSame(holder, first.view)
        assertEquals("p", holderFor(2).shown)

        // Rebinding detaches the earlier presenter; recycling detaches the current one.
        adapter.onBindViewHolder(holder, 0)
        // After the rebind, position 1's presenter has no view, and the holder shows position 0's
        // id.
        assertNull(first.view)
        assertEquals("a", holder.shown)
        adapter.onViewRecycled(holder)
        assertNull((adapter.getCell(0).presenter as NotePresenter).view)
        // Recycling also clears the holder's own reference to its presenter.
        assertNull(holder.presenter)
    }

    @Test
    fun insertsRemovesAndMovesItems() {
        adapter.setData(listOf(Note("a"), Note("b"), Note("c")))

        adapter.addData(1, Photo("p"))
        assertEquals("b", adapter.removeData(2).id)
        adapter.moveData(0, 2)

        // Traced: [a,b,c], add p at 1 gives [a,p,b,c], remove 2 (b) gives [a,p,c], move 0 to 2
        // gives [p,c,a].
        assertEquals(listOf("p", "c", "a"), (0 until adapter.itemCount).map { adapter.getCell(it).data.id })
        assertEquals(2, adapter.getItemViewType(0))
        // The item id asserted here equals the hashCode of the data id "a", widened to Long.
        assertEquals("a".hashCode().toLong(), adapter.getItemId(2))
    }

    @Test(expected = IllegalArgumentException::class)
    fun refusesItemsNoExtensionRenders() {
        // A Note with only a Photo extension present makes setData throw IllegalArgumentException.
        StreamDataListAdapter(listOf(extension(Photo::class.java, Presenters(), "photo"))).setData(listOf(Note("a")))
    }

    @Test
    fun hooksSeeCreatedAndBoundHoldersUntilCleared() {
        adapter.setData(listOf(Note("a")))
        val removed = mutableListOf<HookableAdapter<*>>()
        // StreamTintHook hands its colour to holders that implement Tintable, which NoteHolder
        // does.
        adapter.addHook(StreamTintHook(0x123456))
        adapter.addHook(object : HookableAdapter.SimpleHook<RecyclerView.ViewHolder>() {
            override fun onHookRemoved(adapter: HookableAdapter<*>) {
                removed.add(adapter)
            }
        })

        val holder = holderFor(0)
        assertEquals(0x123456, holder.tinted)

        adapter.clearHooks()
        // Clearing tells the hook it was removed and passes in this adapter.
        assertEquals(listOf<HookableAdapter<*>>(adapter), removed)
        holder.tinted = 0
        adapter.onBindViewHolder(holder, 0)
        // With the hooks cleared, binding no longer tints the holder.
        assertTrue(holder.tinted == 0)
    }
}
