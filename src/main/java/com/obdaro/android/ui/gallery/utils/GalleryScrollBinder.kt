/*
 * Feeds a horizontal RecyclerView of article images. setImages copies the list into the adapter
 * and rebinds every cell, and each ImageHolder inflates one cell whose height is sized from the
 * screen width. Picasso then loads each image URL into that cell, showing a placeholder first. The
 * adapter hands its listener, read through the WeakRef delegate, to each holder, and a tap sends
 * the holder's adapter position to that ClickListener.
 */
package com.obdaro.android.ui.gallery.utils

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.obdaro.android.data.article.ArticleImageData
import com.google.android.material.imageview.ShapeableImageView
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.kotlin.extensions.getContext
import com.newssynergy.farm.R
import com.squareup.picasso.Picasso

class GalleryScrollBinder(listener: ClickListener) : RecyclerView.Adapter<GalleryScrollBinder.ImageHolder>() {
    private val listener by WeakRef(listener)

    private val imageList = mutableListOf<ArticleImageData>()

    /**
     * Clears and refills its own list instead of keeping the caller's, so later changes to the
     * passed list do not reach the adapter; notifyDataSetChanged then rebinds every visible cell.
     */
    fun setImages(images: List<ArticleImageData>) {
        imageList.clear()
        imageList.addAll(images)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageHolder =
            ImageHolder(LayoutInflater.from(parent.context)
                                .inflate(R.layout.view_gallery_tease_scroll_img,
                                         parent,
                                         false),
                        listener)

    override fun onBindViewHolder(holder: ImageHolder, position: Int) {
        holder.bind(imageList[position])
    }

    override fun getItemCount() = imageList.size


    class ImageHolder(itemView: View, listener: ClickListener?) : RecyclerView.ViewHolder(itemView) {
        private val listenerRef by WeakRef(listener)

        /**
         * Fails when the holder is created if the layout lacks image1 or that view is not a
         * ShapeableImageView, and the message names the id.
         */
        private val imageView: ShapeableImageView = itemView.findViewById<View>(R.id.image1) as? ShapeableImageView
                ?: throw IllegalStateException("Unable to find view with id " +
                                                       itemView.resources.getResourceEntryName(R.id.image1) +
                                                       " and type ShapeableImageView")

        init {
            imageView.apply {
                // Height follows a fixed share of the screen width
                layoutParams = (layoutParams ?: ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                       (getContext().resources.displayMetrics.widthPixels *
                                                                               IMG_RATIO *
                                                                               HEIGHT_RATIO).toInt()))
                        .apply {
                            // Replaces any height from the inflated layout but keeps its width.
                            // For example, on a 1080 px wide screen 1080 × 0.586 = 632.88, and ×
                            // 2/3 = 421.92, which truncates to 421 px.
                            height = (getContext().resources.displayMetrics.widthPixels *
                                    IMG_RATIO *
                                    HEIGHT_RATIO).toInt()
                        }
                setOnClickListener {
                    // Reads the position at click time, not at bind time, so the index matches
                    // imageList as the adapter holds it now.
                    listenerRef?.onClick(adapterPosition)
                }
            }
        }

        fun bind(data: ArticleImageData) {
            // fit() with centerCrop() scales the image to the view's measured size and crops the
            // overflow; the !! throws if the placeholder drawable cannot be resolved.
            Picasso.get()
                    .load(data.url)
                    .fit()
                    .centerCrop()
                    .placeholder(ContextCompat.getDrawable(getContext(), R.drawable.image_placeholder)!!)
                    .into(imageView)
        }

        companion object {
            const val HEIGHT_RATIO = 2.0 / 3.0
        }
    }

    interface ClickListener {
        fun onClick(position: Int)
    }

    companion object {
        private const val IMG_RATIO = 0.586
    }
}
