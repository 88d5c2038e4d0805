/*
 * Binds an audio article to a card that has no image: a play button over a background, and a title
 * prefixed by a speaker icon. The two play views and the icon are resolved once in init. Then bind
 * attaches a shared click listener and sets the title, and unbind detaches the listener. A click
 * logs a media view event for the first audio entry and starts playback from the article's content
 * URI through AudioService.
 */
package com.obdaro.android.ui.article.views.controllers

import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import com.obdaro.android.mln.audio.AudioService
import com.obdaro.android.ui.utils.CustomColorManager
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.impl.MediaItem
import com.newssynergy.farm.R

class AudioImagelessController(nativeView: View) : NativeController(nativeView) {
    private val playIcon: ImageView
    private val playBackground: ImageView

    private val icon: SpannableString

    init {
        playIcon = nativeView.findViewById<View>(R.id.audio_play_icon) as? ImageView
                ?: throw IllegalStateException("Unable to find view with id ${nativeView.resources.getResourceEntryName(R.id.audio_play_icon)} and type ${ImageView::class.java.simpleName}")
        playBackground = nativeView.findViewById<View>(R.id.audio_background) as? ImageView
                ?: throw IllegalStateException("Unable to find view with id ${nativeView.resources.getResourceEntryName(R.id.audio_background)} and type ${ImageView::class.java.simpleName}")
        icon = getIcon()
    }

    override fun bind(article: Article, subcategory: Subcategory) {
        super.bind(article, subcategory)

        // The listener is rebuilt on each bind because it captures the article. The event needs a
        // URL on the first audio item, and that URL stands in for a missing title. Playback needs
        // only an article filter on the content URI; otherwise a toast is shown.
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

        configureTitle(titleView, SpannableStringBuilder().append(icon, " "), article.title)
    }

    override fun unbind() {
        super.unbind()
        // Removing the listeners keeps a recycled view from acting on the previously bound
        // article.
        playIcon.setOnClickListener(null)
        playBackground.setOnClickListener(null)
    }

    /**
     * The tinted drawable is used without a null check. Its intrinsic size becomes the bounds
     * ImageSpan draws with, and the single space is the character the image replaces.
     */
    private fun getIcon(): SpannableString {
        val drawable = CustomColorManager.getTintedDrawable(nativeView.context, R.drawable.ic_volume_up_white_18dp)
        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        val spannableString = SpannableString(" ")
        spannableString.setSpan(ImageSpan(drawable), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannableString
    }
}
