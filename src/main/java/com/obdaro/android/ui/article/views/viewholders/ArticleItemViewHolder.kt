/*
 * Binds article teasers in a stream list to card views in four layouts (video, condensed, full and
 * audio), which Factory picks from a media type and a condensed flag. The abstract base implements
 * the presenter's View contract for title, description, footer, sharing and navigation, and turns
 * presenter callbacks into activity launches. Each subclass supplies its own image and media-type
 * handling. Clicks on the card and its media go back to the presenter, which then calls navigate,
 * share or the launch methods here. The Video holder plays a muted preview of up to ten seconds on
 * a player handed in through setPlayer. detach and relinquishPlayer undo the subscriptions,
 * listeners and playback.
 */
package com.obdaro.android.ui.article.views.viewholders

import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource

import com.obdaro.android.data.article.ArticleImageData
import com.obdaro.android.data.extensions.getSetting
import com.obdaro.android.mln.audio.AudioService
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.article.viewmodel.ArticleItemPresenter
import com.obdaro.android.ui.gallery.views.GalleryActivity
import com.obdaro.android.ui.navigation.MlnUriIntents
import com.obdaro.android.ui.utils.CustomColorManager
import com.obdaro.android.ui.utils.formatters.DateFormatter
import com.obdaro.android.ui.video.ExoUtils
import com.obdaro.android.ui.video.PlayerScrollListener
import com.obdaro.android.ui.video.activities.VideoStreamActivity
import com.obdaro.android.ui.video.interfaces.PlayerActivity
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.impl.ClickAction
import com.obdaro.mlndata.content.impl.MediaItem.MediaType
import com.obdaro.mlndata.content.impl.Shareable
import com.obdaro.mlndata.content.uri.MlnUri
import com.obdaro.mlndata.content.util.StringUtils
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.kotlin.extensions.findDrawable
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook
import com.newssynergy.farm.R
import com.squareup.picasso.Picasso

import kotlin.math.roundToInt

import rx.Subscription

import timber.log.Timber

/**
 * Finds a child view of the expected type, failing with a descriptive error when it is missing.
 */
private inline fun <reified T : View> View.requireViewOfType(id: Int): T =
        findViewById<View>(id) as? T
                ?: throw IllegalStateException("Unable to find view with id ${resources.getResourceEntryName(id)} and type ${T::class.java.simpleName}")

/**
 * The private constructor means only the nested subclasses can extend this class, and Factory is
 * what creates them.
 */
abstract class ArticleItemViewHolder
private constructor(itemView: View) :
        PresentableViewHolder<ArticleItemPresenter.View, ArticleItemPresenter>(itemView),
        ArticleItemPresenter.View, StreamTintHook.Tintable {

    // Each lookup runs once at construction and throws IllegalStateException if the id is absent
    // or the view has another type. Every layout Factory inflates must therefore contain all six
    // of these views.
    private val cardView: CardView = itemView.requireViewOfType(R.id.root_card)
    private val titleView: TextView = itemView.requireViewOfType(R.id.title)
    private val descriptionView: TextView = itemView.requireViewOfType(R.id.description)
    private val footerView: View = itemView.requireViewOfType(R.id.article_card_footer)
    private val footerText: TextView = itemView.requireViewOfType(R.id.article_card_footer_text)
    private val footerShareButton: ImageView = itemView.requireViewOfType(R.id.article_card_footer_share_button)
    // Holds the pending media-type lookup started by Video.setVideoUrl. detach and
    // relinquishPlayer unsubscribe it and set it to null, so a late result cannot start playback.
    protected var mediaTypeSubscription: Subscription? = null

    init {
        // This is the card's default click, and setMediaClick and Full.setMediaType may later
        // replace it. presenter is nullable, so a click does nothing while no presenter is set.
        itemView.setOnClickListener { presenter?.navigate() }
        footerShareButton.setOnClickListener { presenter?.share() }
    }

    override fun setStyle(style: Article.Style) {
    }

    override fun setTitle(title: String?) {
        titleView.bindOrHide(title) { v, t -> v.text = t }
    }

    override fun setDescription(description: String?, duration: Int?) {
        descriptionView.bindOrHide(description) { v, d -> v.text = d }
    }

    // This is a no-op here; only Video overrides it to start a preview.
    override fun setVideoUrl(videoUrl: String?) {}

    // The footer shows when there is a non-blank elapsed-time string or the article is shareable.
    // Example: pubEpoch null with shareable false hides the whole footer. pubEpoch null with
    // shareable true shows the footer with empty text and only the share button.
    override fun setFooter(pubEpoch: Long?, shareable: Boolean) {
        val formattedTime = pubEpoch?.let {
            DateFormatter.formatElapsedTime(context.resources, it)
        }
        val hasPostAge = !formattedTime.isNullOrBlank()
        val footerVisibility = if(hasPostAge || shareable) View.VISIBLE else View.GONE
        footerView.visibility = footerVisibility
        footerText.text = formattedTime
        footerShareButton.visibility = if(shareable) View.VISIBLE else View.GONE
    }

    // Base teardown only cancels the media-type lookup; Video extends it to also give up the
    // player.
    override fun detach() {
        mediaTypeSubscription?.unsubscribe()
        mediaTypeSubscription = null
    }

    override fun share(data: Shareable.Share) {
        val intent = MlnUriIntents.shareIntent(context, data)
        context.startActivity(intent)
    }

    // shouldAutoPlay comes from setMediaClick's video branch through the presenter and is passed
    // unchanged to MlnUriIntents.forScreen with the click action's screen type and content URI.
    override fun navigate(clickAction: ClickAction, fallbackUrl: String?, shouldAutoPlay: Boolean) {
        with(context) {
            val intent = MlnUriIntents.forScreen(this, clickAction.screenType, clickAction.contentUri, fallbackUrl, shouldAutoPlay)
            startActivity(intent)
        }
    }

    override fun onLaunchAudio(uri: MlnUri) {
        AudioService.Control.startAudio(context, uri)
    }

    override fun onLaunchVideoStream(uri: MlnUri) {
        context.startActivity(VideoStreamActivity.newIntent(context, uri, true))
    }

    override fun onLaunchImageStream(uri: MlnUri) {
        context.startActivity(GalleryActivity.newIntent(context, uri, false))
    }

    override fun setTint(tint: Int) {
    }

    // Picks a click listener for a media area from app settings and attaches it. For VIDEO,
    // VIDEO_TEASE_INTENT true opens the video stream; otherwise the article opens, with autoplay
    // requested only when the ExoUtils autoplay preference is on and DISABLE_TEASE_CLICK_TO_PLAY
    // is not true.
    protected fun setMediaClick(view: View, type: MediaType) {
        val settings = AppStateManager.appData.settings
        val onClickListener = when(type) {
            // A null setting and a false setting both fall to the else branch, so the gallery
            // opens only when GALLERY_TEASE_INTENT is explicitly true.
            MediaType.IMAGE -> when (settings.getSetting("GALLERY_TEASE_INTENT", StringUtils::testIntegerTruth)) {
                true -> View.OnClickListener { presenter?.launchImageStream() }
                else -> View.OnClickListener { presenter?.navigate() }
            }

            MediaType.VIDEO -> {
                val launchVideo = settings.getSetting("VIDEO_TEASE_INTENT", StringUtils::testIntegerTruth) == true
                val disabledClickToPlay = settings.getSetting("DISABLE_TEASE_CLICK_TO_PLAY", StringUtils::testIntegerTruth) == true
                val autoPlay = ExoUtils.getAutoPlay(view.context)
                // Example: with autoplay on and DISABLE_TEASE_CLICK_TO_PLAY true, shouldAutoPlay
                // is false, so the article opens without starting the video.
                val shouldAutoPlay = autoPlay && !disabledClickToPlay
                if (launchVideo) {
                    View.OnClickListener { presenter?.launchVideoStream() }
                } else {
                    View.OnClickListener { presenter?.navigate(shouldAutoPlay) }
                }
            }

            // AUDIO yields a null listener, so the call below clears any listener on the target
            // view; Audio.setMediaType installs its own.
            MediaType.AUDIO -> null // no-op because we set the listener in setMediaType
        }
        // Non-video types, or video with the dual action setting enabled, get the listener on the given view.
        val dualAction = settings.getSetting("DUAL_TEASE_ACTION_ENABLED", StringUtils::testIntegerTruth) == true
        // In the video case without dual action, the listener replaces the card's navigate
        // listener from init, so a tap anywhere on the card does the video action. In the other
        // cases the card keeps its own listener and only the media view differs.
        if (type == MediaType.VIDEO && !dualAction) {
            itemView.setOnClickListener(onClickListener)
        } else {
            view.setOnClickListener(onClickListener)
        }
    }

    companion object {
        private const val MAX_IMAGE_RATIO = 1.3333334f
        private const val MIN_IMAGE_RATIO = 0.6363636f
    }

    // The video teaser shows a thumbnail, resolves the stream's media type, then plays a muted
    // preview on a player supplied from outside.
    class Video(itemView: View) :
            ArticleItemViewHolder(itemView),
            PlayerScrollListener.PlayableTease {
        private val dimmerView: View = itemView.requireViewOfType(R.id.dimmer_view)
        private val textureView: TextureView = itemView.requireViewOfType(R.id.texture_surface)
        private val imageView: ImageView = itemView.requireViewOfType(R.id.image_view)
        /**
         * The player is not created here. It arrives through setPlayer, and relinquishPlayer stops
         * it and drops the reference.
         */
        private var player: ExoPlayer? = null
        private var mediaSourceObject: ExoUtils.MediaSourceObject? = null

        /**
         * A preview plays only when the ExoUtils autoplay preference is on, DISABLE_TEASE_AUTOPLAY
         * is not true, and the context is a PlayerActivity whose autoPlay is true. A context of
         * any other type blocks it.
         */
        private fun shouldPlayTease(): Boolean {
            val disableTeaseAutoPlay = AppStateManager.appData.settings.getSetting("DISABLE_TEASE_AUTOPLAY", StringUtils::testIntegerTruth) == true
            val isFirst = (context as? PlayerActivity)?.autoPlay == true
            return ExoUtils.getAutoPlay(context) && !disableTeaseAutoPlay && isFirst
        }

        /**
         * Any earlier lookup is cancelled before a new one starts, so only the latest URL builds a
         * media source, and a null URL just cancels. Once the type resolves, playMedia plays the
         * source only if setPlayer has already supplied a player.
         */
        override fun setVideoUrl(videoUrl: String?) {
            if (shouldPlayTease()) {
                mediaTypeSubscription?.unsubscribe()
                videoUrl?.let {
                    mediaTypeSubscription = ExoUtils.resolveMediaType(videoUrl)
                            .subscribe(
                                    {
                                        mediaSourceObject = ExoUtils.getMediaSourceObject(context, videoUrl, it)
                                        playMedia(mediaSourceObject?.mediaSource)
                                    },
                                    { Timber.w(it, "Error getting video type for $videoUrl. Not playing media") }
                            )
                }
            }
        }

        /**
         * With no image data, the URL falls back to a default still from string resources. The
         * dimmer is hidden and the thumbnail shown again, which undoes the state endPreview leaves
         * behind.
         */
        override fun setImage(imageData: ArticleImageData?) {
            val thumbnailUrl = imageData?.url ?: imageView.context.getString(R.string.default_video_still)
            dimmerView.visibility = View.GONE
            imageView.visibility = View.VISIBLE

            Picasso.get()
                    .load(thumbnailUrl)
                    .placeholder(ContextCompat.getDrawable(context, R.drawable.image_placeholder)!!)
                    .into(imageView)
            // Until a video starts, the thumbnail carries the video click behaviour.
            setMediaClick(imageView, MediaType.VIDEO)
        }

        /**
         * Runs after the media type resolves. If setPlayer ran earlier its stored player is used;
         * otherwise play returns early and a later setPlayer starts playback. The click behaviour
         * moves to the texture view that will show the video.
         */
        private fun playMedia(mediaSource: MediaSource?) {
            mediaSourceObject?.setPlayer(player)
            play(player, mediaSource)
            setMediaClick(textureView, MediaType.VIDEO)
        }

        override fun detach() {
            super.detach()
            relinquishPlayer()
            mediaSourceObject = null
        }

        override fun setMediaType(type: MediaType?, imageCount: Int, duration: Int?) {
        }

        override val view: View
            get() = itemView

        /**
         * The call is ignored while the dimmer is visible, which endPreview sets after a preview
         * ends, so a teaser does not replay until setImage hides the dimmer again. If the source
         * has not resolved yet, play returns early and playMedia completes the start.
         */
        override fun setPlayer(player: ExoPlayer) {
            if (dimmerView.visibility != View.VISIBLE) {
                this.player = player
                mediaSourceObject?.setPlayer(player)
                play(player, mediaSourceObject?.mediaSource)
            }
        }

        /**
         * There is no playback without the tease setting, a player and a resolved source. Volume
         * is forced to zero and playWhenReady is set, so the preview starts silently once
         * prepared.
         */
        private fun play(player: ExoPlayer?, mediaSource: MediaSource?) {
            if (!shouldPlayTease() || player == null || mediaSource == null) return
            player.setVideoTextureView(textureView)
            player.addListener(videoListener)
            player.volume = 0f
            player.prepare(mediaSource)
            player.playWhenReady = true
        }

        /**
         * Runs ten seconds after the first rendered frame, giving up the player and showing the
         * thumbnail under the dimmer. The null check skips the work if relinquishPlayer already
         * ran.
         */
        private val endPreview = Runnable {
            if (player != null) {
                relinquishPlayer()
                imageView.visibility = View.VISIBLE
                dimmerView.visibility = View.VISIBLE
            }
        }

        private val videoListener = object : Player.Listener {
            override fun onRenderedFirstFrame() {
                imageView.visibility = View.GONE
                // The thumbnail hides once a frame reaches the texture, and the preview is capped
                // at 10000 ms by posting endPreview on the item view.
                itemView.postDelayed(endPreview, 10000)
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
            }
        }

        /**
         * The pending endPreview and media-type lookup are cancelled before the source and player
         * are touched, so neither can restart playback afterwards. Clearing player means a new
         * setPlayer is needed before anything plays again.
         */
        override fun relinquishPlayer() {
            itemView.removeCallbacks(endPreview)
            mediaTypeSubscription?.unsubscribe()
            mediaTypeSubscription = null
            mediaSourceObject?.release()
            player?.let {
                it.stop()
                it.removeListener(videoListener)
            }

            imageView.visibility = View.VISIBLE
            player = null
        }
    }

    // In the compact layout, only the image area, not the whole card, can open a gallery.
    class Condensed(itemView: View) : ArticleItemViewHolder(itemView) {
        private val imageView: ImageView = itemView.requireViewOfType(R.id.image_view)
        private val mediaTypeIcon: ImageView = itemView.requireViewOfType(R.id.media_type_icon)

        override fun setImage(imageData: ArticleImageData?) {
            imageView.bindOrHide(imageData) { v, img ->
                Picasso.get()
                        .load(img.url)
                        .fit()
                        .centerCrop()
                        .placeholder(ContextCompat.getDrawable(v.context, R.drawable.image_placeholder)!!)
                        .into(v)
            }
        }

        /**
         * An icon and an image click exist only for an IMAGE article with more than one image;
         * example: IMAGE with imageCount 3 shows the photo library icon. For one image, another
         * type or null, the image listener is removed and the view made unclickable, so an earlier
         * gallery click does not stay.
         */
        override fun setMediaType(type: MediaType?, imageCount: Int, duration: Int?) {
            val numImages = imageCount
            // Gallery
            val mediaIcon = when {
                type == MediaType.IMAGE && numImages > 1 -> {
                    setMediaClick(imageView, MediaType.IMAGE)
                    context.findDrawable(R.drawable.ic_photo_library_white_24dp)
                }

                else -> {
                    imageView.setOnClickListener(null)
                    imageView.isClickable = false
                    null
                }
            }

            mediaTypeIcon.bindOrHide(mediaIcon) { v, i -> v.setImageDrawable(i) }
        }
    }

    class Full(itemView: View) : ArticleItemViewHolder(itemView) {
        private val imageView: ImageView = itemView.requireViewOfType(R.id.image_view)
        private val mediaTypeIcon: ImageView = itemView.requireViewOfType(R.id.media_type_icon)
        private val mediaTypeText: TextView = itemView.requireViewOfType(R.id.media_type_text)

        override fun setImage(imageData: ArticleImageData?) {
            imageView.bindOrHide(imageData) { v, img ->
                Picasso.get()
                        .load(img.url)
                        .fit()
                        .centerCrop()
                        .placeholder(ContextCompat.getDrawable(v.context, R.drawable.image_placeholder)!!)
                        .into(v)
            }
        }

        /**
         * Follows the same gallery rule as Condensed, but the whole card gets the click and a
         * pluralised count label. Example: IMAGE with imageCount 4 gives the library icon and the
         * gallery_header_photo quantity string for 4. Otherwise the card listener is reset to
         * navigate, replacing a gallery click set earlier.
         */
        override fun setMediaType(type: MediaType?, imageCount: Int, duration: Int?) {
            // Gallery
            val numImages = imageCount
            val (mediaIcon, mediaText) = when {
                type == MediaType.IMAGE && numImages > 1 -> {
                    setMediaClick(itemView, MediaType.IMAGE)
                    context.findDrawable(R.drawable.ic_photo_library_white_24dp) to
                            context.resources.getQuantityString(R.plurals.gallery_header_photo, numImages, numImages.toString())
                }

                else -> {
                    itemView.setOnClickListener { presenter?.navigate() }
                    null to null
                }
            }

            mediaTypeIcon.bindOrHide(mediaIcon) { v, i -> v.setImageDrawable(i) }
            mediaTypeText.bindOrHide(mediaText) { v, t -> v.text = t }
        }
    }

    class Audio(itemView: View) : ArticleItemViewHolder(itemView) {
        private var mediaType: MediaType? = null
        private val imageView: ImageView = itemView.requireViewOfType(R.id.image_view)
        /**
         * These shadow the base class's title and description fields. They look up the same ids in
         * the same itemView, so they find the same views.
         */
        private val titleView: TextView = itemView.requireViewOfType(R.id.title)
        private val descriptionView: TextView = itemView.requireViewOfType(R.id.description)
        private val audioPlayFrame: FrameLayout = itemView.requireViewOfType(R.id.audio_play_frame)
        private val audioPlayBackground: ImageView = itemView.requireViewOfType(R.id.audio_play_background)
        private val audioPlayIcon: ImageView = itemView.requireViewOfType(R.id.audio_play_icon)

        /**
         * Built once per holder at construction. createIcon tints audioPlayIcon, so that field
         * must be declared above this one or it would still be null here.
         */
        private val icon: SpannableString = createIcon()

        /**
         * Pixel sizes read from dimension resources and truncated to Int; setImage uses them only
         * when there is no image URL.
         */
        private val dimension: Int = context.resources.getDimension(R.dimen.large_audio_tease_background).toInt()

        private val iconDimension: Int = context.resources.getDimension(R.dimen.large_audio_tease_icon).toInt()

        /**
         * Returns a one-space string whose character is drawn as the tinted speaker drawable
         * through an ImageSpan. ImageSpan sizes itself from the drawable's bounds, so they are set
         * to the intrinsic size first. As a side effect, the play icon gets a tint filter in the
         * same primary colour.
         */
        private fun createIcon(): SpannableString {
            val defaultColor = ContextCompat.getColor(context, R.color.colorPrimary)
            return CustomColorManager.getDrawable(context, R.drawable.ic_volume_up_white_18dp, defaultColor).apply {
                setBounds(0, 0, intrinsicWidth, intrinsicHeight)
                audioPlayIcon.colorFilter = CustomColorManager.tintFilter(defaultColor)
            }.let {
                SpannableString(" ").apply {
                    setSpan(ImageSpan(it), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }

        override fun setImage(imageData: ArticleImageData?) {
            imageView.bindOrHide(imageData, true) { v, img ->
                Picasso.get()
                        .load(img.url)
                        .fit()
                        .centerCrop()
                        .placeholder(ContextCompat.getDrawable(v.context, R.drawable.image_placeholder)!!)
                        .into(v)
            }
            // if there's no image url for an audio tease, we always show the same default image
            // width and height for its square background and audio icon
            // @see R.layout.view_article_audio
            if(imageData?.url == null) {
                audioPlayBackground.apply {
                    layoutParams = FrameLayout.LayoutParams(dimension, dimension)
                    val audioIconParams = FrameLayout.LayoutParams(iconDimension, iconDimension)
                    audioIconParams.gravity = Gravity.CENTER
                    audioPlayIcon.layoutParams = audioIconParams
                }
            }
        }

        /**
         * Audio always shows the play frame and sends taps on both it and the image to
         * launchAudio, whatever type is passed.
         */
        override fun setMediaType(type: MediaType?, imageCount: Int, duration: Int?) {
            mediaType = type
            audioPlayFrame.visibility = View.VISIBLE
            audioPlayFrame.setOnClickListener { presenter?.launchAudio() }
            imageView.setOnClickListener { presenter?.launchAudio() }
        }


        /**
         * The title is rebuilt on each bind as the shared icon span, two spaces, then the text.
         */
        override fun setTitle(title: String?) {
            titleView.bindOrHide(title) { v, t ->
                val spanBuilder = SpannableStringBuilder()
                spanBuilder.append(icon).append("  ").append(t)
                v.text = spanBuilder
            }
        }

        /**
         * Prefixes the duration divided by 60, rounded to the nearest whole number. Example:
         * duration 150 gives 2.5, which rounds to 3 and yields "3 min - " before the description.
         * A null, zero or negative duration adds nothing.
         */
        override fun setDescription(description: String?, duration: Int?) {
            descriptionView.bindOrHide(description) { v, d ->
                val descriptionSb = StringBuilder()
                if (duration != null && duration > 0) {
                    descriptionSb.append((duration.toFloat() / 60).roundToInt().toString())
                    descriptionSb.append(" min - ")
                }
                descriptionSb.append(d)
                v.text = descriptionSb
            }
        }

        /**
         * Removes the two listeners installed by setMediaType.
         */
        override fun detach() {
            with(audioPlayFrame) {
                setOnClickListener(null)
            }
            imageView.setOnClickListener(null)
        }

        override fun setTint(tint: Int) {}
    }

    // Each factory makes one kind of holder, and the media type takes precedence over the
    // condensed flag. AUDIO and VIDEO get their own layouts even when condensed is true; any other
    // type or null gets the compact or full layout.
    class Factory(private val condensed: Boolean, private val mediaType: MediaType?) : ViewHolderFactory<ArticleItemViewHolder> {

        /**
         * All four holder kinds report the base class here.
         */
        override fun getViewHolderType(): Class<ArticleItemViewHolder> {
            return ArticleItemViewHolder::class.java
        }

        override fun createViewHolder(parent: ViewGroup): ArticleItemViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return when {
                mediaType == MediaType.AUDIO -> Audio(inflater.inflate(R.layout.view_article_audio, parent, false))
                mediaType == MediaType.VIDEO -> Video(inflater.inflate(R.layout.view_article_video, parent, false))
                condensed -> Condensed(inflater.inflate(R.layout.view_article_compact, parent, false))
                else -> Full(inflater.inflate(R.layout.view_article_full, parent, false))
            }
        }
    }
}
