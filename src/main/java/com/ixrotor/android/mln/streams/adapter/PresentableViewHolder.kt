package com.ixrotor.android.mln.streams.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import java.util.WeakHashMap

/**
 * A view holder that implements the view [V] of its presenter [P]. The stream adapter binds a
 * presenter to it and detaches the presenter when the holder is recycled or rebound.
 */
abstract class PresentableViewHolder<V, P : ListPresenter<V>>(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * The presenter currently bound, or null while the holder is unbound.
     */
    var presenter: P? = null
        private set

    internal fun bind(presenter: P) {
        unbind()
        this.presenter = presenter
        boundPresenters[this] = presenter
        presenter.attachView(presenter.getViewType().cast(this))
    }

    internal fun unbind() {
        boundPresenters.remove(this)
        presenter?.let { p -> if (boundPresenters.values.none { it === p }) p.detach() }
        presenter = null
    }

    private companion object {
        /** Presenters held by live holders, so a presenter shared by two holders stays attached. */
        val boundPresenters = WeakHashMap<PresentableViewHolder<*, *>, Any>()
    }

    internal fun dispatchVisibilityChange(visible: Boolean) = onVisibilityChange(visible)

    /**
     * Called when the item view is attached to (true) or detached from (false) the list's window.
     */
    protected open fun onVisibilityChange(visible: Boolean) {
    }
}
