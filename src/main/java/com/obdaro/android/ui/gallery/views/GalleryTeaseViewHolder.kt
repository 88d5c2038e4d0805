/*
 * Binds a gallery tease card in a stream list to a GalleryTeasePresenter. The presenter pushes the
 * title, description, footer and images into the view methods, and taps go back to it as
 * openImage, share or navigate calls. The abstract base finds the shared text and footer views and
 * wires clicks in its init, and each private subclass adds the image area for one display format.
 * The companion factory inflates the format's layout and picks SingleImage, Scroller or
 * MultiImage, so holders are created only there. share and navigate build intents from presenter
 * data and start them from the holder's context.
 */
package com.obdaro.android.ui.gallery.views

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obdaro.android.data.article.ArticleImageData
import com.obdaro.android.ui.gallery.data.GalleryTeaseStreamData
import com.obdaro.android.ui.gallery.utils.GalleryScrollBinder
import com.obdaro.android.ui.gallery.viewmodel.GalleryTeasePresenter
import com.obdaro.android.ui.navigation.MlnUriIntents
import com.obdaro.android.ui.utils.formatters.DateFormatter
import com.obdaro.mlndata.content.impl.ClickAction
import com.obdaro.mlndata.content.impl.Shareable
import com.obdaro.mlndata.content.uri.MlnUri
import com.google.android.material.imageview.ShapeableImageView
import com.ixrotor.android.mln.kotlin.extensions.allViews
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.ixrotor.android.mln.streams.util.MarginItemDecoration
import com.newssynergy.farm.R
import com.squareup.picasso.Picasso
import kotlin.math.min

/**
 * View holder for displaying a tease for one or more gallery images.
 */
abstract class GalleryTeaseViewHolder private constructor(itemView: View) :
    PresentableViewHolder<GalleryTeasePresenter.View, GalleryTeasePresenter>(itemView),
    GalleryTeasePresenter.View {

    private val titleView: TextView
    private val descriptionView: TextView
    private val dateTextView: TextView
    private val shareButton: ImageView
    /**
     * Holds the ImageViews found under itemView; init uses it to give each one a click listener
     * that opens the image at its index in this list.
     */
    private val imageViewList: List<ImageView>

    init {


        // Each lookup calls error when the id is absent or the view has another type. A layout
        // missing any of these views therefore fails when the holder is created, not when it is
        // bound.
        titleView = itemView.findViewById<View>(R.id.view_gallery_title) as? TextView
                ?: error(
                        "Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.view_gallery_title)}" +
                                " and type TextView"
                )
        descriptionView = itemView.findViewById<View>(R.id.view_gallery_subtitle) as? TextView
                ?: error(
                        "Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.view_gallery_subtitle)}" +
                                " and type TextView"
                )
        dateTextView = itemView.findViewById<View>(R.id.article_card_footer_text) as? TextView
                ?: error(
                        "Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.article_card_footer_text)}" +
                                " and type TextView"
                )
        shareButton = itemView.findViewById<View>(R.id.article_card_footer_share_button) as? ImageView
                ?: error(
                        "Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.article_card_footer_share_button)}" +
                                " and type ImageView"
                )

        // itemView must be a ViewGroup or the cast throws. The list takes every ImageView among
        // the views allViews returns, which can include the share button and the subclasses' image
        // views.
        imageViewList = (itemView as ViewGroup).allViews()
                .mapNotNull { it as? ImageView }
                .toList()
        // These listeners are set before any subclass init runs, so SingleImage and MultiImage
        // replace them on their own image views.
        imageViewList.forEachIndexed { i, imageView ->
            imageView.setOnClickListener { presenter?.openImage(i) }
        }
        // This is set after the loop so that, if the share button is in imageViewList, it opens
        // the share flow instead of an image. presenter is read at click time, and a null
        // presenter turns the tap into a no-op.
        shareButton.setOnClickListener { presenter?.share() }
        itemView.setOnClickListener { presenter?.navigate() }

    }

    override fun setTitle(title: String?) {
        titleView.bindOrHide(title) { text = it }
    }

    override fun setDescription(description: String?) {
        descriptionView.bindOrHide(description) { text = it }
    }

    override fun setFooter(imageCount: Int, pubDate: Long?, shareable: Boolean) {
        // A null pubDate sets empty text, so a recycled holder does not keep an earlier item's
        // date.
        dateTextView.text = pubDate?.let { longValue ->
            val resources = this@GalleryTeaseViewHolder.context.resources
            DateFormatter.formatElapsedTime(resources, longValue)
        } ?: ""

        // This is assigned on every call, so a recycled holder never keeps a share button from an
        // earlier item.
        shareButton.isVisible = shareable
    }


    override fun share(data: Shareable.Share) {
        val intent = MlnUriIntents.shareIntent(context, data)
        context.startActivity(intent)
    }

    /**
     * fallbackUrl is passed unchanged, along with the screen type and content URI, to
     * MlnUriIntents.forScreen.
     */
    override fun navigate(screenType: ClickAction.ScreenType, contentUri: MlnUri, fallbackUrl: String?) {
        val intent = MlnUriIntents.forScreen(
                context,
                screenType,
                contentUri,
                fallbackUrl
        )
        context.startActivity(intent)
    }

    /**
     * Uses a layout with one ShapeableImageView with id image1 and shows only the first image.
     */
    private class SingleImage constructor(itemView: View) : GalleryTeaseViewHolder(itemView) {

        private val imageView: ShapeableImageView

        init {
            imageView = itemView.findViewById<View>(R.id.image1)
                    as? ShapeableImageView
                    ?: error(
                            "Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.image1)}" +
                                    " and type ShapeableImageView"
                    )
            // This replaces the listener that base init set on the same view, so a tap here always
            // opens index 0.
            imageView.setOnClickListener { presenter?.openImage(0) }
        }

        override fun setImages(images: List<ArticleImageData>) {
            // With an empty list no load is requested, and the view keeps whatever it showed
            // before.
            val image = images.firstOrNull() ?: return
            // Picasso fits the image to the view's bounds with a center crop and shows the
            // placeholder while loading. The !! throws if the placeholder drawable cannot be
            // resolved.
            Picasso.get().load(image.url)
                    .fit()
                    .centerCrop()
                    .placeholder(ContextCompat.getDrawable(context, R.drawable.image_placeholder)!!)
                    .into(imageView)
        }
    }

    /**
     * Shows the images in a horizontal RecyclerView. The holder acts as both the adapter's click
     * listener and the margin decoration's augmentor.
     */
    private class Scroller constructor(itemView: View) :
        GalleryTeaseViewHolder(itemView),
        GalleryScrollBinder.ClickListener,
        MarginItemDecoration.Augmentor {

        /**
         * The binder receives this holder as its ClickListener, so item taps arrive at onClick
         * with their position.
         */
        private val adapter = GalleryScrollBinder(this)

        init {
            val scrollView = itemView.findViewById<View>(R.id.imageScrollView)
                    as? RecyclerView
                    ?: error(
                            "Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.imageScrollView)}" +
                                    " and type RecyclerView"
                    )
            scrollView.apply {
                layoutManager = LinearLayoutManager(this@Scroller.context, RecyclerView.HORIZONTAL, false)
                // Inside apply, a plain adapter refers to the RecyclerView's property, so the
                // holder's field has to be named through this@Scroller.
                adapter = this@Scroller.adapter
                // The decoration is added only in init, which runs once per holder, so setting
                // images again does not stack extra decorations.
                addItemDecoration(
                        MarginItemDecoration(
                                MarginItemDecoration.Spec.newSpec(this@Scroller.context.resources.getDimension(R.dimen.gallery_card_item_inner_padding)),
                                MarginItemDecoration.Spec.newSpec(0f)
                        )
                )
            }

        }

        override fun setImages(images: List<ArticleImageData>) {
            adapter.setImages(images)
        }

        /**
         * Forwards the adapter position unchanged; for example, a tap on the third item calls
         * openImage(2).
         */
        override fun onClick(position: Int) {
            presenter?.openImage(position)
        }

        /**
         * Sets all four sides of the outRect it receives to zero.
         */
        override fun onAugmentMargins(outRect: Rect) {
            outRect.left = 0
            outRect.right = 0
            outRect.bottom = 0
            outRect.top = 0
        }
    }


    /**
     * Fallback format that fills a fixed set of ImageViews under tease_root in the order allViews
     * returns them.
     */
    private class MultiImage constructor(itemView: View) : GalleryTeaseViewHolder(itemView) {

        private val imageList: List<ImageView>

        init {
            // A missing tease_root, or one that is not a ViewGroup, reaches error and throws.
            imageList = itemView.findViewById<View>(R.id.tease_root)
                    .let { it as? ViewGroup }
                    ?.allViews()
                    ?.mapNotNull { it as? ImageView }
                    ?.toList()
                    ?: error(
                            "Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.tease_root)}" +
                                    " and type ViewGroup"
                    )
            // Replaces the base listeners on these views with indices counted only within
            // tease_root.
            imageList.forEachIndexed { i, view ->
                view.setOnClickListener { presenter?.openImage(i) }
            }
        }

        override fun setImages(images: List<ArticleImageData>) {
            // Fills only as many slots as both lists allow. With 5 images and 3 views, 3 are
            // loaded; with 2 images and 3 views, 2 are loaded and the third view keeps its old
            // content.
            val iterationLimit = min(images.size, imageList.size)
            for (i in 0 until iterationLimit) {
                val img = images[i]
                val view = imageList[i]
                Picasso.get().load(img.url)
                        .fit()
                        .centerCrop()
                        .placeholder(ContextCompat.getDrawable(context, R.drawable.image_placeholder)!!)
                        .into(view)
            }
        }

    }

    companion object {
        /**
         * JvmStatic lets Java code call factory directly on the class.
         */
        @JvmStatic
        fun factory(displayFormat: GalleryTeaseStreamData.DisplayFormat): ViewHolderFactory<GalleryTeaseViewHolder> =
            object : ViewHolderFactory<GalleryTeaseViewHolder> {
                // Every display format reports the base class as its view holder type.
                override fun getViewHolderType() = GalleryTeaseViewHolder::class.java
                override fun createViewHolder(parent: ViewGroup): GalleryTeaseViewHolder {
                    val layoutRes = displayFormat.layout
                    // attachToRoot is false because RecyclerView attaches item views itself;
                    // parent still supplies the layout params.
                    val view = LayoutInflater.from(parent.context)
                        .inflate(layoutRes, parent, false)
                    // The format chooses both the inflated layout and the subclass, so each
                    // format's layout must contain the ids its subclass looks up. Any format other
                    // than SINGLE or SCROLLER gets MultiImage.
                    return when (displayFormat) {
                        GalleryTeaseStreamData.DisplayFormat.SINGLE -> {
                            SingleImage(view)
                        }
                        GalleryTeaseStreamData.DisplayFormat.SCROLLER -> {
                            Scroller(view)
                        }
                        else -> { // Default to multi format
                            MultiImage(view)
                        }
                    }
                }
            }
    }
}
