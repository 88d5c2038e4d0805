/*
 * Binds an image article to a card. The first image fills the header, a photo count and icon
 * appear when there is more than one image, and tapping opens a gallery or a single-image viewer.
 * bind keeps its click listener in galleryListener so that setCardMode can swap between it and the
 * footer listener. In card mode the image and the whole view use the footer listener instead.
 * unbind clears what bind set.
 */
package com.obdaro.android.ui.article.views.controllers

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.obdaro.android.ui.article.views.viewholders.HybridArticleViewHolder
import com.obdaro.android.ui.gallery.views.GalleryActivity
import com.obdaro.android.ui.navigation.MlnUriIntents
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.impl.MediaItem
import com.newssynergy.farm.R
import com.squareup.picasso.Picasso

class ImageController(nativeView: View) : NativeController(nativeView), HybridArticleViewHolder.CardProgressListener {

    private val imageView: ImageView
    private val galleryText: TextView
    private val galleryIconView: ImageView
    private var galleryListener: View.OnClickListener? = null

    init {
        imageView = nativeView.findViewById<View>(R.id.image_view) as? ImageView ?: throw IllegalStateException("Unable to find view with id ${nativeView.resources.getResourceEntryName(R.id.image_view)} and type ${ImageView::class.java.simpleName}")
        galleryText = nativeView.findViewById<View>(R.id.gallery_text) as? TextView ?: throw IllegalStateException("Unable to find view with id ${nativeView.resources.getResourceEntryName(R.id.gallery_text)} and type ${TextView::class.java.simpleName}")
        galleryIconView = nativeView.findViewById<View>(R.id.gallery_icon) as? ImageView ?: throw IllegalStateException("Unable to find view with id ${nativeView.resources.getResourceEntryName(R.id.gallery_icon)} and type ${ImageView::class.java.simpleName}")
    }

    override fun bind(article: Article, subcategory: Subcategory) {
        super.bind(article, subcategory)
        val itemMedia = article.getMedia(MediaItem.MediaType.IMAGE)
        // The media is copied to a list so the count and first item can be read, and the click
        // listener below captures it.
        val images = itemMedia.toList()

        val hasMultipleImages = images.size > 1
        showGallery(hasMultipleImages, images.size)

        val imageEntry = images.firstOrNull()?.entry
        val imageUrl = imageEntry?.url
        // Cancelling any pending Picasso request stops a load started for a previous article from
        // landing in this recycled view.
        if (imageEntry == null) {
            Picasso.get().cancelRequest(imageView)
            imageView.setImageDrawable(null)
        }
        imageEntry?.let {
            // Only the first image is loaded into the header. With no image entry, the view is
            // cleared.
            Picasso.get().load(it.url).fit().centerCrop().placeholder(ContextCompat.getDrawable(nativeView.context, R.drawable.image_placeholder)!!)
                    .into(imageView)
        }

        galleryListener = View.OnClickListener {
            val mContext = nativeView.context
            val cat = subcategory.parent
            // Falls back to the image URL, then to "unknown", when the article has no title.
            val itemTitle = article.title ?: imageUrl ?: "unknown"

            recordMediaViewEvent(cat, subcategory, itemTitle, imageUrl ?: "unknown", MediaItem.MediaType.IMAGE)
            // The choice uses the count taken at bind time. Two or more images open
            // GalleryActivity, and one or none open the image viewer. Both take the article's
            // content URI.
            val intent = if (images.size > 1) {
                val uri = article.clickAction.contentUri
                GalleryActivity.newIntent(mContext, uri, false)
            } else {
                val uri = article.clickAction.contentUri
                MlnUriIntents.forImageViewer(mContext, uri)
            }
            mContext.startActivity(intent)
        }

        // In card mode the listener is only stored; a later setCardMode(false) attaches it.
        if (!isCardMode) {
            imageView.setOnClickListener(galleryListener)
        }
        configureTitle(titleView, article.title)
    }

    override fun unbind() {
        super.unbind()
        // In card mode the image view keeps the footer listener from setCardMode; only the stored
        // galleryListener is dropped.
        if (!isCardMode) {
            imageView.setOnClickListener(null)
        }
        galleryListener = null
    }

    override fun setCardMode(shouldBeCard: Boolean, footerListener: View.OnClickListener) {
        // The comparison reads isCardMode before the superclass call at the end, so a repeat call
        // with the same mode leaves the listeners untouched.
        if (shouldBeCard == isCardMode) return

        when(shouldBeCard) {
            true -> {
                cardModePaddingView.visibility = View.VISIBLE
                imageView.setOnClickListener(footerListener)
                nativeView.setOnClickListener(footerListener)
            }
            false -> {
                cardModePaddingView.visibility = View.GONE
                nativeView.setOnClickListener(null)
                imageView.setOnClickListener(galleryListener)
            }
        }

        super.setCardMode(shouldBeCard, footerListener)
    }

    private fun showGallery(shouldShow: Boolean, size: Int) {
        val visibility = if (shouldShow) View.VISIBLE else View.GONE
        // The plural form is chosen by size, and the count is passed as a string argument. So
        // three images pick the form for 3 with "3" substituted. The text is set even when it
        // stays hidden for zero or one image.
        galleryText.text = nativeView.context.resources.getQuantityString(R.plurals.gallery_header_photo, size, size.toString())
        galleryText.visibility = visibility
        galleryIconView.visibility = visibility
    }

    override fun onCardProgress(percentCard: Float) {

    }

}
