package com.ixrotor.android.mln.streams.adapter

import android.view.ViewGroup

/**
 * Creates the view holders of one stream extension.
 */
interface ViewHolderFactory<VH : PresentableViewHolder<*, *>> {
    fun getViewHolderType(): Class<VH>

    fun createViewHolder(parent: ViewGroup): VH
}
