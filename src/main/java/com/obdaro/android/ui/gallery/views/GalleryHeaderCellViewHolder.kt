/*
 * Shows the gallery header cell: a title, an elapsed-time line built from the publish time, and a
 * photo count. GalleryHeaderCellPresenter sets these through its View setters. The holder also
 * tells DividerDecoration to draw a divider above it with zero offset. FACTORY inflates
 * view_gallery_header for the stream adapter.
 */
package com.obdaro.android.ui.gallery.views

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obdaro.android.ui.gallery.viewmodel.GalleryHeaderCellPresenter
import com.obdaro.android.ui.utils.DividerDecoration
import com.obdaro.android.ui.utils.formatters.DateFormatter
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.kotlin.extensions.findView
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.newssynergy.farm.R

class GalleryHeaderCellViewHolder(
        itemView: View
): PresentableViewHolder<GalleryHeaderCellPresenter.View, GalleryHeaderCellPresenter>(itemView), GalleryHeaderCellPresenter.View, DividerDecoration.Dividable {

    private val titleView: TextView = itemView.findView(R.id.gallery_title)
    private val publisherView: TextView = itemView.findView(R.id.publisher)
    private val itemCountView: TextView = itemView.findView(R.id.item_count)

    /**
     * These three values are constant, so every header cell asks for a top divider with no offset.
     */
    override val direction get() = DividerDecoration.Dividable.Direction.TOP

    override val offset get() = 0

    override val isDividable get() = true

    override fun setTitle(title: String?) {
        titleView.bindOrHide(title) { text = it }
    }

    override fun setDate(pubTime: Long?) {
        // A null time sets the text to null, clearing it; otherwise the text is the elapsed time
        // that DateFormatter formats from pubTime.
        publisherView.text =
                pubTime?.let { DateFormatter.formatElapsedTime(publisherView.context.resources, it) }
    }

    override fun setItemCount(count: Int?) {
        // A null count leaves whatever text the view already holds. Otherwise size picks the
        // plural form and is passed as text, so 12 selects the plural form filled with "12".
        count?.also { size ->
            itemCountView.text = context.resources.getQuantityString(R.plurals.gallery_header_photo, size, size.toString())
        }
    }

    companion object {
        @JvmField
        val FACTORY: ViewHolderFactory<GalleryHeaderCellViewHolder> = object: ViewHolderFactory<GalleryHeaderCellViewHolder> {
            override fun createViewHolder(parent: ViewGroup): GalleryHeaderCellViewHolder {
                val view =
                        LayoutInflater.from(parent.context)
                                .inflate(R.layout.view_gallery_header, parent, false)
                return GalleryHeaderCellViewHolder(view)
            }

            override fun getViewHolderType(): Class<GalleryHeaderCellViewHolder> {
                return GalleryHeaderCellViewHolder::class.java
            }

        }
    }

}
