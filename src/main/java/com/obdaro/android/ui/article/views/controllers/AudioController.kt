/*
 * Binds an audio article to a card showing its first image, a tinted play button over a
 * background, and a title prefixed by a speaker icon. The views and the icon are resolved once in
 * init. Then bind attaches one click listener to both play views, loads the image and sets the
 * title, and unbind detaches the listeners. Card progress is forwarded to the cropping image view.
 */
package com.obdaro.android.ui.article.views.controllers

import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import com.obdaro.android.mln.audio.AudioService
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.article.views.viewholders.HybridArticleViewHolder
import com.obdaro.android.ui.components.CropImageView
import com.obdaro.android.ui.components.utils.AppThemeTinter
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.impl.MediaItem
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import com.newssynergy.farm.R

class AudioController(nativeView: View) : NativeController(nativeView), HybridArticleViewHolder.CardProgressListener {
    private val imageView: CropImageView
    private val playIcon: ImageView
    private val playBackground: ImageView

    private val icon: SpannableString

    init {
        // Each lookup throws at construction if the layout lacks the id or the view has another
        // type.
        imageView = nativeView.findViewById<View>(R.id.image_view) as? CropImageView ?: throw IllegalStateException("Unable to find view with id ${nativeView.resources.getResourceEntryName(R.id.image_view)} and type ${CropImageView::class.java.simpleName}")
        playIcon = (nativeView.findViewById<View>(R.id.audio_play_icon) as? ImageView
                ?: throw IllegalStateException("Unable to find view with id ${nativeView.resources.getResourceEntryName(R.id.audio_play_icon)} and type ${ImageView::class.java.simpleName}")).apply {
            setColorFilter(AppStateManager.appThemeTinter.tintFilter())
        }
        playBackground = nativeView.findViewById<View>(R.id.audio_background) as? ImageView ?: throw IllegalStateException("Unable to find view with id ${nativeView.resources.getResourceEntryName(R.id.audio_background)} and type ${ImageView::class.java.simpleName}")
        icon = getIcon()
    }

    override fun bind(article: Article, subcategory: Subcategory) {
        super.bind(article, subcategory)

        // The listener is rebuilt on each bind because it captures this article and subcategory.
        // The event is recorded only when the first audio item has a URL, and that URL stands in
        // for a missing title. Playback depends only on an article filter in the content URI;
        // without one, a toast is shown instead.
        val audioClickListener = View.OnClickListener {
            val media = article.getMedia(MediaItem.MediaType.AUDIO)
            val entry = media.firstOrNull()?.entry
            val url = entry?.url
            url?.let {
                val cat = subcategory.parent
                val itemTitle = article.title ?: url
                recordMediaViewEvent(cat, subcategory, itemTitle, it, MediaItem.MediaType.AUDIO)
            }

            val uri = article.clickAction.contentUri
            if (uri.articleFilter != null) {
                AudioService.Control.startAudio(nativeView.context, uri)
            } else {
                Toast.makeText(nativeView.context, "Unable to get audio source.", Toast.LENGTH_SHORT).show()
            }
        }
        playIcon.setOnClickListener(audioClickListener)
        playBackground.setOnClickListener(audioClickListener)

        // The URL, which is null when there is no image, is handed to bindOrHide as is.
        article.getMedia(MediaItem.MediaType.IMAGE).firstOrNull()?.entry?.url.let {
            imageView.bindOrHide(it) { loadImage(it, 1f, Gravity.CENTER) }
        }
        configureTitle(titleView, SpannableStringBuilder().append(icon, " "), article.title)
    }

    override fun unbind() {
        super.unbind()
        // Clearing both listeners stops a recycled view from playing the previous article's audio.
        playIcon.setOnClickListener(null)
        playBackground.setOnClickListener(null)
    }

    /**
     * The single space is the character the image replaces. Bounds are set to the intrinsic size
     * because ImageSpan draws with the drawable's bounds. If the drawable is null, an empty string
     * is returned and the title prefix is just a space.
     */
    private fun getIcon(): SpannableString {
        val drawable = AppThemeTinter.getDrawable(nativeView.context, R.drawable.ic_volume_up_white_18dp, AppStateManager.appThemeTinter.color)
        drawable?.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        return if (drawable != null) {
            SpannableString(" ").apply {
                setSpan(ImageSpan(drawable), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        } else {
            SpannableString("")
        }
    }

    override fun onCardProgress(percentCard: Float) {
        imageView.previewPercent = percentCard
    }
}
