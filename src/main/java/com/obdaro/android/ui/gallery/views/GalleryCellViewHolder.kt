/*
 * Binds one gallery image cell and opens the full image viewer when the image is tapped. The
 * presenter fills the views with setData and drops the click listener with detach. A tap calls
 * presenter.launchNavigation, which calls back navigateTo with the item data. navigateTo builds an
 * ImageViewerActivity intent, adding a shared-element transition when possible; that transition is
 * keyed by the image URL that setData stores as the view's transition name.
 */
package com.obdaro.android.ui.gallery.views

import android.app.Activity
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.app.ActivityOptionsCompat
import androidx.core.view.ViewCompat
import com.obdaro.android.ui.components.AspectImageView
import com.obdaro.android.ui.gallery.data.GalleryImageData
import com.obdaro.android.ui.gallery.viewmodel.GalleryCellPresenter
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import com.ixrotor.android.mln.kotlin.extensions.findView
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.ixrotor.android.mln.streams.util.MarginItemDecoration
import com.newssynergy.farm.R

class GalleryCellViewHolder(view: View): PresentableViewHolder<GalleryCellPresenter.View, GalleryCellPresenter>(view), GalleryCellPresenter.View, View.OnClickListener, MarginItemDecoration.Augmentor {
    private val imageView: AspectImageView = view.findView(R.id.image)
    private val descriptionTextView: TextView = view.findView(R.id.view_gallery_item_image_description)
    private val authorTextView: TextView = view.findView(R.id.view_gallery_item_author_text)

    override fun setData(data: GalleryImageData) {
        // The listener is set again on every bind because detach clears it.
        imageView.setOnClickListener(this@GalleryCellViewHolder)
        // The URL doubles as the shared-element name, and navigateTo checks for it before building
        // a scene transition.
        imageView.transitionName = data.url
        imageView.loadImage(data.url, data.ratio)

        // A description that is null, empty or only whitespace, such as "  ", is replaced by the
        // title.
        val desc = if (data.description.isNullOrBlank()) { data.title } else { data.description }
        descriptionTextView.bindOrHide(desc) { text = it }
        authorTextView.bindOrHide(data.author) { text = it }
    }

    override fun detach() {
        imageView.setOnClickListener(null)
    }

    override fun onClick(v: android.view.View) {
        // If no presenter is attached, presenter is null and the tap does nothing.
        presenter?.launchNavigation()
    }

    override fun navigateTo(data: GalleryImageData) {
        itemView.context.apply {
            val intent = ImageViewerActivity.newIntentWithTransition(this@apply, data.uri, ImageViewerActivity.ImageData(
                data.url,
                data.share,
                data.title,
                data.description,
                data.credit
            ))
            // A scene transition needs both an Activity context and a transition name on the
            // image. Without either, options is null and the viewer starts with no shared-element
            // animation.
            val options: Bundle? =
                if (itemView.context is Activity && ViewCompat.getTransitionName(imageView) != null) {
                    ActivityOptionsCompat.makeSceneTransitionAnimation(
                        (itemView.context as Activity),
                        imageView,
                        ViewCompat.getTransitionName(imageView)!!
                    ).toBundle()
                } else null

            this@apply.startActivity(intent, options)
        }
    }

    /**
     * The empty body leaves outRect exactly as the decoration passed it.
     */
    override fun onAugmentMargins(outRect: Rect) {
    }

    companion object {
        @JvmField
        val FACTORY: ViewHolderFactory<GalleryCellViewHolder> = object: ViewHolderFactory<GalleryCellViewHolder> {
            override fun createViewHolder(parent: ViewGroup): GalleryCellViewHolder {
                // attachToRoot is false, so parent only supplies layout params and the view is not
                // added to it here.
                val view = LayoutInflater.from(parent.context).inflate(R.layout.view_gallery_item, parent, false)
                return GalleryCellViewHolder(view)
            }

            override fun getViewHolderType(): Class<GalleryCellViewHolder> {
                return GalleryCellViewHolder::class.java
            }

        }
    }
}
