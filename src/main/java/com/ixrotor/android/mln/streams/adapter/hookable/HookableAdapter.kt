package com.ixrotor.android.mln.streams.adapter.hookable

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView adapter whose view holder creation and binding can be observed by hooks (tinting,
 * ad tracking) without subclassing it.
 */
abstract class HookableAdapter<VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {
    private val hooks = mutableListOf<AdapterHook<in VH>>()

    fun addHook(hook: AdapterHook<in VH>) {
        hooks.add(hook)
        hook.onHookAttached(this)
    }

    fun clearHooks() {
        val removed = hooks.toList()
        hooks.clear()
        removed.forEach { it.onHookRemoved(this) }
    }

    protected abstract fun onCreateHookedViewHolder(parent: ViewGroup, viewType: Int): VH

    protected abstract fun onBindHookedViewHolder(holder: VH, position: Int)

    final override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        onCreateHookedViewHolder(parent, viewType).also { holder ->
            hooks.forEach { it.onViewHolderCreated(this, holder) }
        }

    /**
     * Hooks run after the adapter's own binding, so they see the bound holder.
     */
    final override fun onBindViewHolder(holder: VH, position: Int) {
        onBindHookedViewHolder(holder, position)
        hooks.forEach { it.onBindViewHolder(this, holder, position) }
    }

    interface AdapterHook<VH : RecyclerView.ViewHolder> {
        fun onHookAttached(adapter: HookableAdapter<*>)
        fun onHookRemoved(adapter: HookableAdapter<*>)
        fun onViewHolderCreated(adapter: HookableAdapter<*>, holder: VH)
        fun onBindViewHolder(adapter: HookableAdapter<*>, holder: VH, position: Int)
    }

    /**
     * A hook that does nothing; subclasses override what they need.
     */
    open class SimpleHook<VH : RecyclerView.ViewHolder> : AdapterHook<VH> {
        override fun onHookAttached(adapter: HookableAdapter<*>) {}
        override fun onHookRemoved(adapter: HookableAdapter<*>) {}
        override fun onViewHolderCreated(adapter: HookableAdapter<*>, holder: VH) {}
        override fun onBindViewHolder(adapter: HookableAdapter<*>, holder: VH, position: Int) {}
    }
}
