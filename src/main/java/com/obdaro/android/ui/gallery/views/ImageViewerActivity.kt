/*
 * Shows one full-size, zoomable image with a footer holding a description, an author, an exit
 * button and a share button. The image data arrives in one of two ways: as a parcelled ImageData
 * in the intent, loaded straight away while the enter transition is postponed, or by resolving an
 * MlnUri through an Rx pipeline that takes the first image of the resolved article. Both paths end
 * in setData, which records screen analytics against the subcategory and binds the footer. The uri
 * also selects the category and subcategory in onCreate before either path runs, because setData
 * reads subcategory. After onCreate, a matrix listener hides the footer text while the image is
 * zoomed away from its base scale.
 */
package com.obdaro.android.ui.gallery.views

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import com.obdaro.android.domain.analytics.CustomEventDataMapper
import com.obdaro.android.domain.analytics.TrackEventUseCase
import com.obdaro.android.mln.application.CrossSubscribableActivity
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.navigation.MlnUriIntents
import com.obdaro.android.ui.utils.CustomColorManager
import com.obdaro.mlndata.content.ContentRetriever
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.mlndata.content.impl.Shareable
import com.obdaro.mlndata.content.uri.MlnUri
import com.obdaro.mlndata.content.util.Articles
import com.github.chrisbanes.photoview.PhotoView
import com.ixrotor.android.mln.content.resolveContent
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import com.newssynergy.farm.R
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

import timber.log.Timber

import kotlin.math.abs

/**
 * An activity which displays a single full size image.
 *
 * Use {@link ImageViewerActivity.newIntent} to create this activity.
 */
class ImageViewerActivity : CrossSubscribableActivity() {
    /**
     * Parcelable payload used to open the viewer without resolving content first; only imageUrl is
     * required, and every other field may be null.
     */
    data class ImageData(
            val imageUrl: String,
            val share: Shareable.Share?,
            val title: String?,
            val description: String?,
            val author: String?
    ) : Parcelable {

        /**
         * Reads fields in exactly the order writeToParcel writes them; imageUrl is asserted
         * non-null, and share is cast with as?, so a value that is not a Share becomes null.
         */
        constructor(parcel: Parcel) : this(
                parcel.readString()!!,
                parcel.readSerializable() as? Shareable.Share,
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
        ) {
        }

        /**
         * The write order here must stay in step with the parcel constructor, or fields will be
         * read into the wrong properties.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(imageUrl)
            parcel.writeSerializable(share)
            parcel.writeString(title)
            parcel.writeString(description)
            parcel.writeString(author)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * The framework looks up CREATOR to rebuild ImageData from the intent extras, which
         * delegates to the parcel constructor.
         */
        companion object CREATOR : Parcelable.Creator<ImageData> {
            override fun createFromParcel(parcel: Parcel): ImageData {
                return ImageData(parcel)
            }

            override fun newArray(size: Int): Array<ImageData?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Stays null until setData runs; both shareImage and the zoom listener read it and treat null
     * as having nothing to show.
     */
    private var imageData: ImageData? = null
    /**
     * Assigned only when the intent carries a uri; setData reads it.
     */
    private lateinit var subcategory: Subcategory

    private lateinit var photoView: PhotoView
    private lateinit var footer: ViewGroup
    private lateinit var descriptionTextView: TextView
    private lateinit var authorTextView: TextView
    private lateinit var exitButton: ImageButton
    private lateinit var shareButton: ImageButton
    /**
     * Kept so onDestroy can cancel the uri-based load.
     */
    private var contentSubscription: Subscription? = null
    /**
     * Tolerance for treating the zoom scale as unchanged: a scale of 1.005 differs from 1.0 by
     * 0.005 and counts as unzoomed, while 1.02 does not.
     */
    private val kImageMarginError = 0.01F
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Skips all view setup, so the lateinit views stay uninitialised in this case.
        if (isFinishing || isExpiring) {
            return
        }

        setContentView(R.layout.activity_gallery_image_view)
        CustomColorManager.tintDarkScreenStatusBar(this)

        val baseLayout: ViewGroup = findViewById(R.id.baseLayout)

        // Each lookup casts to the expected type and throws with the resource entry name if the
        // layout lacks the view or the view has the wrong type.
        photoView = baseLayout.findViewById<View>(R.id.image) as? PhotoView
                ?: throw IllegalStateException("Unable to find view with id ${baseLayout.resources.getResourceEntryName(R.id.image)} and type PhotoView")
        footer = baseLayout.findViewById<View>(R.id.footer_layout) as? ViewGroup
                ?: throw IllegalStateException("Unable to find view with id ${baseLayout.resources.getResourceEntryName(R.id.footer_layout)} and type ViewGroup")

        descriptionTextView = footer.findViewById<View>(R.id.activity_gallery_image_view_image_description) as? TextView
                ?: throw IllegalStateException("Unable to find view with id ${footer.resources.getResourceEntryName(R.id.activity_gallery_image_view_image_description)} and type TextView")

        authorTextView = footer.findViewById<View>(R.id.activity_gallery_image_view_author_text) as? TextView
                ?: throw IllegalStateException("Unable to find view with id ${footer.resources.getResourceEntryName(R.id.activity_gallery_image_view_author_text)} and type TextView")

        exitButton = footer.findViewById<View>(R.id.exit_fullscreen) as? ImageButton
                ?: throw IllegalStateException("Unable to find view with id ${footer.resources.getResourceEntryName(R.id.exit_fullscreen)} and type ImageButton")
        // Exit behaves like the back key, so any return transition runs as it would on back.
        exitButton.setOnClickListener { onBackPressed() }

        shareButton = footer.findViewById<View>(R.id.share) as? ImageButton
                ?: throw IllegalStateException("Unable to find view with id ${footer.resources.getResourceEntryName(R.id.share)} and type ImageButton")
        shareButton.setOnClickListener { shareImage() }
        shareButton.setColorFilter(Color.WHITE)


        // newIntentWithTransition supplies both extras, while newIntent supplies only the uri,
        // which decides the branch below.
        val parcelableData = intent.getParcelableExtra<ImageData?>(EXTRA_CONTENT_DATA)
        val contentUri = intent.getSerializableExtra(EXTRA_CONTENT_URI) as? MlnUri

        if (contentUri != null) {
            // first throws if no category or subcategory matches, and the !! throws if the uri
            // carries no filter.
            val category = AppStateManager.getAppData().content.categories.first {
                contentUri.categoryFilter!!.call(it)
            }
            subcategory = category.subcategories.first {
                contentUri.subcategoryFilter!!.call(it)
            }
        }

        // Parcel path: the transition name is set to the image url so the shared element can be
        // matched, and the enter transition waits until Picasso has finished loading.
        if (parcelableData != null) {
            photoView.transitionName = parcelableData.imageUrl
            supportPostponeEnterTransition()
            setData(parcelableData)

            // Disabling the fade and the placeholder keeps the view from changing appearance while
            // the shared transition plays.
            val creator = Picasso.get().load(parcelableData.imageUrl).noFade().noPlaceholder()
            creator.into(photoView, object : Callback {
                override fun onSuccess() {
                    supportStartPostponedEnterTransition()
                }

                override fun onError(error: Exception) {
                    Timber.w(error, "Unable to download image, finish activity as there is no more to do")
                    // If the image fails, nothing else can be shown, so the activity closes; the
                    // postponed transition is never started.
                    finish()
                }
            })

        } else if (contentUri != null) {
            // Uri-only path: the image and its text are resolved asynchronously, and the
            // subscription is kept for cancellation.
            contentSubscription = downloadImageData(AppStateManager.getAppData().content, contentUri)
        } else {
            throw IllegalStateException("Unable to start image viewer without image data or a uri to resolve image data")
        }

        // Installed on both paths; until setData runs, imageData is null and the text stays
        // hidden.
        setTextViewsVisibilityListener()
    }

    private fun setTextViewsVisibilityListener() {
        // Runs on every zoom or pan; each text view is VISIBLE only when the scale is within
        // tolerance of 1.0 and its text is not blank, otherwise it is GONE.
        photoView.setOnMatrixChangeListener { rect ->
            val imageNotChanged = isValueApproximate(photoView.scale)

            descriptionTextView.visibility = changeTextVisibility(imageNotChanged
                    && imageData?.description.isNullOrBlank().not())
            authorTextView.visibility = changeTextVisibility(imageNotChanged
                    && imageData?.author.isNullOrBlank().not())
        }
    }

    private fun isValueApproximate(expectedValue: Float) =
            abs(expectedValue - 1.0f) < kImageMarginError

    /**
     * Unsubscribing and cancelling the Picasso request keep late results from touching this
     * destroyed activity's views.
     */
    override fun onDestroy() {
        super.onDestroy()
        contentSubscription?.unsubscribe()
        contentSubscription = null

        try {
            exitButton.setOnClickListener(null)
            shareButton.setOnClickListener(null)
            Picasso.get().cancelRequest(photoView)
        } catch (ex: Throwable) {
            // views may not have been initialized if onCreate returned early
        }

    }

    /**
     * Does nothing unless the current ImageData carries share data; otherwise it launches the
     * share intent built from that data.
     */
    private fun shareImage() {
        val image = imageData
        val share = image?.share

        if (share != null) {
            val drawable = photoView.drawable as? BitmapDrawable
            val bitmap = drawable?.bitmap
            startActivity(MlnUriIntents.shareIntent(this, share, null))
        }
    }

    /**
     * resolveContent emits articles; first().toSingle() takes only the first one and errors if
     * none arrive, and results come back on the main thread because the handler touches views.
     */
    private fun downloadImageData(content: ContentRetriever, uri: MlnUri): Subscription {
        Timber.e("uri:" + uri)
        return content
                .resolveContent(uri, ModuleManager.getPushModule().pushManager.weatherManager)
                .first().toSingle()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { article ->
                            Timber.e("got article:" + article.title)
                            // A media filter on the uri takes precedence; otherwise the article's
                            // image media are used, and only the first item is shown.
                            val media = uri.mediaFilter?.getMedia(article) ?: article.getMedia(MediaItem.MediaType.IMAGE)
                            val item = media.firstOrNull()

                            // With no image to show, the viewer closes.
                            if (item == null) {
                                Timber.w("Unable to find media item for uri %s", uri)
                                finish()
                                return@subscribe
                            }

                            val imageUrl = item.entry.url
                            val share = Articles.getShareData(article)

                            // The article's summary becomes the description shown in the footer.
                            val data = ImageData(imageUrl, share, article.title, article.summary, article.author)

                            setData(data)

                            // Unlike the parcel path, no transition is waiting here, so a plain
                            // load with default Picasso behaviour is used.
                            val creator = Picasso.get().load(data.imageUrl)
                            creator.into(photoView)

                        },
                        { e ->
                            Timber.e(e, "Failed to load article content for image viewer")
                            finish()
                        })
    }

    /**
     * Stores the data, records the image screen event titled with the image title or, if that is
     * null, the url, and sends the image viewer screen view analytics event.
     */
    private fun setData(data: ImageData) {
        this.imageData = data
        MLNSession.getExistingInstance(this).let { session ->
            session.recordEvent(session.eventFactory.createImageScreenEvent(
                    subcategory.parent,
                    subcategory,
                    data.title ?: data.imageUrl))

            TrackEventUseCase().invoke(CustomEventDataMapper.mapImageViewerScreenViewEvent(subcategory.parent.name, subcategory.name))
        }

        // INVISIBLE rather than GONE keeps the button's space in the footer layout when sharing is
        // unavailable.
        shareButton.visibility = if (data.share != null) View.VISIBLE else View.INVISIBLE
        descriptionTextView.bindOrHide(data.description) {
            text = it
        }
        authorTextView.bindOrHide(data.author) {
            text = it
        }
    }

    /**
     * Maps a condition to VISIBLE or GONE; GONE lets the footer collapse the hidden text.
     */
    private fun changeTextVisibility(condition: Boolean): Int {
        return if (condition)
            View.VISIBLE
        else
            View.GONE
    }

    /**
     * Keys for the intent extras read in onCreate.
     */
    companion object {
        private const val EXTRA_CONTENT_DATA = "ImageViewerActivity.EXTRA_CONTENT_DATA"
        private const val EXTRA_CONTENT_URI = "ImageViewerActivity.EXTRA_CONTENT_URI"
        private const val EXTRA_SUBCATEGORY_DATA = "ImageViewerActivity.EXTRA_SUBCATEGORY_DATA"

        /**
         * Creates an intent to start the ImageViewerActivity.
         *
         * @param uri The MlnUri which represents the image to display. This can be used to lazily load the image if necessary.
         *
         * @return the created intent.
         */
        @JvmStatic
        fun newIntent(context: Context, uri: MlnUri): Intent = Intent(context, ImageViewerActivity::class.java).also {
            it.putExtra(EXTRA_CONTENT_URI, uri)
        }

        /**
         * Creates an intent to start the ImageViewerActivity with a shared transition. You must also provide
         * {@link ActivityOptions#makeSceneTransitionAnimation} to start the activity in order to apply
         * the shared transition.
         *
         * @param uri The MlnUri which represents the image to display. This can be used to lazily load the image if necessary.
         *
         * @return the created intent.
         */
        @JvmStatic
        fun newIntentWithTransition(context: Context, uri: MlnUri, imageData: ImageData): Intent = Intent(context, ImageViewerActivity::class.java).also {
            // The uri is still needed alongside the data, because onCreate resolves the
            // subcategory only from the uri.
            it.putExtra(EXTRA_CONTENT_DATA, imageData)
            it.putExtra(EXTRA_CONTENT_URI, uri)
        }
    }
}
