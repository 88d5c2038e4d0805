/*
 * Supplies the items, presenters, holders and factories that the stream tests build adapters from.
 * Presenters keep their view, prepare count, cancel flag and prepare listener in public fields, so
 * tests can assert on them and finish preparation by hand; holders keep the text shown and the
 * tint set. extension() combines an item class, a presenter factory and a holder factory tagged
 * with a kind into one StreamAdapter extension.
 */
package com.ixrotor.android.mln.streams.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook
import com.ixrotor.android.mln.streams.adapter.preparable.Preparable

/** Items and cells shared by the stream tests. */
class Note(override val id: String, override val isWide: Boolean = false) : StreamData, StreamData.Spannable

class Photo(override val id: String) : StreamData

class NotePresenter(val data: StreamData) : ListPresenter<NotePresenter.View>, Preparable {
    interface View {
        fun show(text: String)
    }

    var view: View? = null
    var prepareCount = 0
    var cancelled = false
    /**
     * Kept so a test can call onPrepComplete or onPrepBackgrounded later; prepare itself never
     * finishes.
     */
    var listener: Preparable.PrepListener? = null

    override fun getViewType() = View::class.java

    override fun attachView(view: View) {
        this.view = view
        // Attaching shows the item id at once, which the tests read back from the holder.
        view.show(data.id)
    }

    override fun detach() {
        view = null
    }

    override fun prepare(listener: Preparable.PrepListener) {
        prepareCount++
        this.listener = listener
    }

    override fun cancelPrepare() {
        cancelled = true
    }
}

/**
 * Not Preparable; in the preparing-adapter test, photos built with it appear without waiting.
 */
class PlainPresenter(val data: StreamData) : ListPresenter<NotePresenter.View> {
    override fun getViewType() = NotePresenter.View::class.java
    override fun attachView(view: NotePresenter.View) = view.show(data.id)
    override fun detach() {}
}

/**
 * The holder is also the presenter's View, so attachView receives the holder itself.
 */
class NoteHolder(view: View, val kind: String) : PresentableViewHolder<NotePresenter.View, ListPresenter<NotePresenter.View>>(view),
    NotePresenter.View, StreamTintHook.Tintable {
    var shown: String? = null
    var tinted = 0

    override fun show(text: String) {
        shown = text
    }

    override fun setTint(tint: Int) {
        tinted = tint
    }
}

/**
 * By default every item is accepted and gets a NotePresenter, so a test changes only what it
 * needs.
 */
class Presenters<D : StreamData>(
    private val accept: (D) -> Boolean = { true },
    private val create: (D) -> ListPresenter<NotePresenter.View> = ::NotePresenter
) : StreamAdapter.PresenterFactory<D, NotePresenter.View, ListPresenter<NotePresenter.View>> {
    override fun canCreate(data: D) = accept(data)
    override fun createPresenter(data: D) = create(data)
}

class Holders(private val kind: String) : ViewHolderFactory<NoteHolder> {
    override fun getViewHolderType() = NoteHolder::class.java
    /**
     * Each holder wraps a new FrameLayout in the parent's context and carries the factory's kind.
     */
    override fun createViewHolder(parent: ViewGroup) = NoteHolder(FrameLayout(parent.context), kind)
}

fun <D : StreamData> extension(type: Class<D>, presenters: Presenters<D>, kind: String): StreamAdapter.Extension<*, *, *, *, *, *> =
    StreamAdapter.Extension(type, presenters, Holders(kind))
