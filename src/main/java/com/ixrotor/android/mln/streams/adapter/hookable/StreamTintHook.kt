package com.ixrotor.android.mln.streams.adapter.hookable

import androidx.annotation.ColorInt
import androidx.recyclerview.widget.RecyclerView

/**
 * Applies the tint colour to every view holder implementing [Tintable], when it is created and
 * each time it is bound.
 */
class StreamTintHook(@ColorInt private val tintColor: Int) : HookableAdapter.SimpleHook<RecyclerView.ViewHolder>() {
    override fun onViewHolderCreated(adapter: HookableAdapter<*>, holder: RecyclerView.ViewHolder) {
        (holder as? Tintable)?.setTint(tintColor)
    }

    override fun onBindViewHolder(adapter: HookableAdapter<*>, holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? Tintable)?.setTint(tintColor)
    }

    interface Tintable {
        fun setTint(@ColorInt tint: Int)
    }
}
