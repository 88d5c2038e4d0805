/*
 * Drives one video card in an article stream. bind prepares an ad mediator, a still image and a
 * chosen video entry without touching any player. Later, setPlayerContainer hands over a shared
 * PlayerContainer, whose player and texture are attached to this card's frame and controller
 * views. playMedia requests a VAST pre-roll, resolves the media type of the URL, builds a
 * MediaSourceObject and prepares the player with it, falling back to the content source when ads
 * fail. Player listeners drive the spinner, play/pause buttons, ad overlay, error views and
 * controller timeout, while removePlayer and unbind detach everything and restore the still.
 */
package com.obdaro.android.ui.article.views.controllers

import android.content.res.Resources
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MediaSourceEventListener
import androidx.media3.exoplayer.source.ads.AdsMediaSource
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerControlView
import androidx.media3.ui.SubtitleView
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.data.ads.mediation.AdMediator
import com.obdaro.android.data.ads.mediation.AdResponse
import com.obdaro.android.data.ads.mediation.AdTargeting
import com.obdaro.android.domain.video.VideoFilter
import com.obdaro.android.mln.session.comscore.ComscoreEventRecorder
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.article.views.activities.ArticleStreamActivity
import com.obdaro.android.ui.video.DefaultVideoAdsListener
import com.obdaro.android.ui.video.ExoUtils
import com.obdaro.android.ui.video.interfaces.Playable
import com.obdaro.android.ui.video.view.PlayerContainer
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.impl.MediaEntry
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.mlndata.content.impl.Shareable
import com.obdaro.mlndata.content.util.Articles
import com.newssynergy.farm.R
import com.squareup.picasso.Picasso
import pl.droidsonroids.gif.GifImageView
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber
import java.io.IOException
import java.util.Formatter
import java.util.Locale

/**
 * A controller for managing video content
 *
 */

class VideoController(nativeView: View) : NativeController(nativeView), Playable {
    /**
     * Created in bind for each article. Only getMediaSourceWithAds reads it, so that method throws
     * if bind has not run first.
     */
    private lateinit var videoAdMediator: AdMediator<AdResponse.Video>

    /**
     * Views are looked up once at construction, and requireViewOfType fails at once if the layout
     * lacks any of these ids or types.
     */
    private val constraintLayout: ConstraintLayout = nativeView.requireViewOfType(R.id.constraint_layout)
    private val videoFrame: AspectRatioFrameLayout = nativeView.requireViewOfType(R.id.video_frame)
    /**
     * The subtitle view and shutter are searched inside videoFrame only, so they must be its
     * descendants.
     */
    private val subtitleView: SubtitleView = videoFrame.requireViewOfType(R.id.subtitle_view)
    private val shutter: View = videoFrame.requireViewOfType(R.id.shutter)
    private val errorGroup: Group = nativeView.requireViewOfType(R.id.error_group)
    private val errorGifView: GifImageView = nativeView.requireViewOfType(R.id.error_gif_surface)
    private val errorFace: TextView = nativeView.requireViewOfType(R.id.error_sad_face)
    private val errorMessage: TextView = nativeView.requireViewOfType(R.id.error_message)
    private val controllerView: PlayerControlView = nativeView.requireViewOfType(R.id.controller)
    /**
     * The info groups and the share, duration, CC and navigation buttons come from the controller
     * view's own layout.
     */
    private val topInfoGroup: Group = controllerView.requireViewOfType(R.id.top_info_group)
    private val bottomInfoGroup: Group = controllerView.requireViewOfType(R.id.bottom_info_group)
    private val shareButton: ImageButton = controllerView.requireViewOfType(net.nativo.sdk.R.id.share)
    private val durationView: TextView = controllerView.requireViewOfType(R.id.duration)
    private val ccButton: ImageButton = controllerView.requireViewOfType(R.id.closed_caption)
    private val fullscreenButton: ImageButton = controllerView.requireViewOfType(net.nativo.sdk.R.id.exit_fullscreen)
    private val nextButton: ImageButton = controllerView.requireViewOfType(R.id.next)
    private val prevButton: ImageButton = controllerView.requireViewOfType(R.id.previous)
    /**
     * The play and pause buttons act on whichever container is attached at click time. With no
     * container or player, the click does nothing.
     */
    private val playButton: ImageView = controllerView.requireViewOfType<ImageView>(R.id.exo_play).apply {
        setOnClickListener {
            playerContainer?.player?.play()
        }
    }
    private val pauseButton: ImageView = controllerView.requireViewOfType<ImageView>(R.id.exo_pause).apply {
        // Starts visible. onPlayerStateChanged and showController then swap it with the play
        // button.
        visibility = View.VISIBLE
        setOnClickListener {
            playerContainer?.player?.pause()
        }
    }
    private val videoSpinner: ProgressBar = nativeView.requireViewOfType(R.id.video_spinner)
    private val stillGroup: Group = nativeView.requireViewOfType(R.id.still_group)
    private val stillView: ImageView = nativeView.requireViewOfType(R.id.still_image)
    private val stillIcon: ImageView = nativeView.requireViewOfType(R.id.still_play_icon)
    /**
     * Passes ExoUtils.AdViewBits the ad overlay, its id, the video frame id and the overlay's
     * child index in constraintLayout. The controller uses the result for setOverlayVisibility and
     * hands it to the ad builder.
     */
    val adViewBits: ExoUtils.AdViewBits = nativeView.requireViewOfType<FrameLayout>(R.id.ad_overlay).let {

        // The index comes from the overlay found again by id inside constraintLayout, so it is
        // only meaningful if the overlay is a direct child there; otherwise indexOfChild gives -1.
        val viewIndex = constraintLayout.indexOfChild(constraintLayout.requireViewOfType<View>(R.id.ad_overlay))
        ExoUtils.AdViewBits(it, R.id.ad_overlay, constraintLayout, R.id.video_frame, viewIndex, constraintLayout)
    }
    /**
     * remainingTime reuses this one buffer and formatter on every tick instead of creating new
     * ones per update. Formatting follows the default locale.
     */
    private val formatBuilder = StringBuilder()
    private val formatter: Formatter = Formatter(formatBuilder, Locale.getDefault())

    /**
     * Holds the URL of the video entry picked in bind. When it is null, getMediaSource skips type
     * resolution and goes straight to playMediaInternal.
     */
    private var mediaSourceUrl: String? = null
    /**
     * Built by getMediaSource. resumeMedia does nothing without it, and if it already carries an
     * ad source, getMediaSourceWithAds requests no new pre-roll.
     */
    private var mediaSourceObject: ExoUtils.MediaSourceObject? = null
    /**
     * The shared player holder from setPlayerContainer. It is null whenever this card has no
     * player, which is why every use goes through safe calls.
     */
    private var playerContainer: PlayerContainer? = null
    private var mediaSource: MediaSource? = null
    private var article: Article? = null
    private var subcategory: Subcategory? = null
    private var adSubscription: Subscription? = null
    private var mediaEntry: MediaEntry? = null
    private var mediaTypeSubscription: Subscription? = null
    /**
     * Kept so that removePlayer can detach the same listener instance that setPlayerContainer
     * added.
     */
    private var comscoreListener: ComscoreEventRecorder.ComscoreEventListener? = null
    /**
     * Holds the last VAST tag URI from the mediator and is cleared in unbind.
     */
    private var vastUri: Uri? = null
    /**
     * Remembers the last state given to setActive, so repeated calls with the same value skip the
     * pause or restart logic.
     */
    private var isActive: Boolean = false

    /**
     * Share, next and previous are hidden for inline play. The fullscreen button gets the enter
     * icon, and the buffering spinner is tinted with the app theme color.
     */
    init {
        shareButton.visibility = View.GONE
        fullscreenButton.setImageResource(R.drawable.ic_fullscreen)
        nextButton.visibility = View.GONE
        prevButton.visibility = View.GONE
        videoSpinner.indeterminateDrawable
                .setColorFilter(PorterDuffColorFilter(AppStateManager.appThemeTinter.color, PorterDuff.Mode.SRC_IN))
    }

    /**
     * Added to the container in setPlayerContainer and removed in removePlayer.
     */
    private val playerEventListener: Player.Listener = object : Player.Listener {
        // The ad overlay is visible only while the player reports an ad; any other track change
        // hides it.
        override fun onTracksChanged(tracks: Tracks) {
            super.onTracksChanged(tracks)
            if (playerContainer?.player?.isPlayingAd == true) {
                adViewBits.setOverlayVisibility(View.VISIBLE)
            } else {
                adViewBits.setOverlayVisibility(View.GONE)
            }
        }

        // Any playback error shows the error views first, which also cancels pending subscriptions
        // and hides the still, controller and spinner. Only then is the error logged by its code.
        override fun onPlayerError(error: PlaybackException) {
            showError(true)
            when (error.errorCode) {
                PlaybackException.ERROR_CODE_REMOTE_ERROR ->
                    Timber.e("TYPE_REMOTE: ${error.message}")
                PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED ->
                    Timber.e("TYPE_RENDERER: ${error.message}")
                PlaybackException.ERROR_CODE_DECODING_FAILED ->
                    Timber.e("TYPE_SOURCE: ${error.message}")
                PlaybackException.ERROR_CODE_UNSPECIFIED ->
                    Timber.e("TYPE_UNEXPECTED: ${error.message}")
                PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE ->
                    Timber.e("TYPE_OUT_OF_MEMORY: ${error.message}")
                else ->
                    Timber.e("UNKNOWN ERROR: ${error.message}")
            }
        }

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            // The spinner shows only while buffering with no error on screen, so an error view is
            // never topped by a spinning indicator.
            showVideoSpinner(playbackState == Player.STATE_BUFFERING && errorGroup.visibility != View.VISIBLE)

            // While playing, the controller hides itself after 4000 ms. When paused, a timeout of
            // 0 keeps it on screen and it is shown at once.
            if (playWhenReady) {
                playButton.visibility = View.GONE
                pauseButton.visibility = View.VISIBLE
                controllerView.showTimeoutMs = 4000
            } else {
                pauseButton.visibility = View.GONE
                playButton.visibility = View.VISIBLE
                controllerView.showTimeoutMs = 0
                showController(true)
            }
            // At the end, the controller is shown. For both idle and ended states the timeout is
            // then forced to 0 so it stays up.
            if (playbackState == Player.STATE_ENDED) {
                showController(true)
            }

            if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED) {
                controllerView.showTimeoutMs = 0
            }
        }
    }


    /**
     * Added to the player itself. The first rendered frame hides the controller and the shutter
     * that covered the empty frame.
     */
    private val videoListener: Player.Listener = object : Player.Listener {
        override fun onRenderedFirstFrame() {
            showController(false)
            showShutter(false)
        }
    }
    /**
     * A tap on the texture refreshes the CC button and shows the controller unless an ad plays.
     * With no container or player, isPlayingAd is null, which also skips showing.
     */
    private val controllerListener = View.OnClickListener {
        configureCCButton()
        val isPlayingAd = playerContainer?.let {
            it.player?.isPlayingAd
        }
        if (isPlayingAd == false) {
            showController(true)
        }
    }
    /**
     * Given to the container with the controller. Tapping an ad shows the controller, and skipping
     * an ad hides it.
     */
    private val adTappedListener = object : PlayerContainer.OnAdTappedListener {
        override fun onAdTapped() {
            showController(true)
        }

        override fun onAdSkipped() {
            showController(false)
        }
    }

    /**
     * Handed to the ad builder. Only ad-load failures are handled: the player is re-prepared with
     * the content source alone, so playback continues without the pre-roll. contentSource is
     * asserted non-null at that point.
     */
    private val adsListener: MediaSourceEventListener = object : DefaultVideoAdsListener {
        override fun onLoadError(
            windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?, loadEventInfo: LoadEventInfo,
            mediaLoadData: MediaLoadData, error: IOException, wasCanceled: Boolean,
        ) {
            if (error is AdsMediaSource.AdLoadException) {
                Timber.w("Ad Load Error: ${error.message}")
                mediaSourceObject?.setPlayer(playerContainer?.player)
                mediaSourceObject?.let {
                    playerContainer?.player?.prepare(it.contentSource!!)
                }
            }
        }
    }

    /**
     * One shared instance, so updateDuration can remove a pending post before scheduling the next.
     */
    private val updateDurationAction = Runnable {
        updateDuration()
    }

    /**
     * Stores the article and subcategory and prepares per-article state. Playback waits for
     * setPlayerContainer and playMedia.
     */
    override fun bind(article: Article, subcategory: Subcategory) {
        super.bind(article, subcategory)
        this.article = article
        this.subcategory = subcategory
        configureTitle(titleView, article.title)

        val adTargeting = AdTargeting.fromSubcategory(subcategory, AppStateManager.getDetectedLocation())
        // The ad size uses the full screen width and a 7:11 height. For example, a width of 1080
        // px gives 1080 * 7 / 11 = 687 px after integer division.
        val videoWidth: Int = (Resources.getSystem().displayMetrics.widthPixels)
        val videoHeight: Int = videoWidth * 7 / 11
        this.videoAdMediator = ModuleManager.adModule.manager.createVideoMediator(
            ContextId.MEDIA,
            adTargeting.copy(size = AdTargeting.Size(videoWidth, videoHeight)),
        )
        val context = nativeView.context
        // The first image media item supplies the still; without one, the default still URL from
        // string resources is used.
        val mediaItem = article.getMedia(MediaItem.MediaType.IMAGE).firstOrNull()
        val stillUrl: String = mediaItem?.entry?.url ?: context.getString(R.string.default_video_still)
        // VideoFilter picks the entry, and its URL, possibly null, is stored for getMediaSource.
        mediaEntry = VideoFilter.getMostCompatibleVideoEntry(article).also {
            mediaSourceUrl = it?.url
        }
        // The placeholder drawable is asserted non-null while the still loads.
        Picasso.get().load(stillUrl).placeholder(ContextCompat.getDrawable(context, R.drawable.image_placeholder)!!)
            .into(stillView)
    }


    /**
     * The base call always runs, even when the state is unchanged. Going inactive releases audio
     * and pauses, which brings back the still. Going active re-runs the ad and media pipeline only
     * when the container reports it is playing.
     */
    override fun setActive(shouldBeActive: Boolean) {
        super.setActive(shouldBeActive)
        if (shouldBeActive == isActive) {
            return
        }
        if (!shouldBeActive) {
            playerContainer?.releaseAudio()
            pauseMedia()
        } else {
            if (playerContainer?.playing() == true) {
                getMediaSourceWithAds(true)
            }
        }
        isActive = shouldBeActive
    }

    /**
     * Detaches the player first, then cancels both subscriptions and releases the source object,
     * so a rebind starts from scratch. Article and subcategory remain until the next bind
     * overwrites them.
     */
    override fun unbind() {
        super.unbind()
        removePlayer()
        adSubscription?.unsubscribe()
        adSubscription = null
        mediaSource = null
        mediaEntry = null
        mediaTypeSubscription?.unsubscribe()
        mediaTypeSubscription = null
        mediaSourceObject?.release()
        mediaSourceObject = null
        mediaSourceUrl = null
        vastUri = null
    }

    /**
     * Does nothing when the mode is unchanged. In card mode, taps on the still or the whole card
     * go to footerListener. Leaving card mode clears only the card's listener; the still's
     * listener is replaced by the next setPlayerContainer or cleared by removePlayer.
     */
    override fun setCardMode(shouldBeCard: Boolean, footerListener: View.OnClickListener) {
        if (shouldBeCard == isCardMode) {
            return
        }
        if (shouldBeCard) {
            cardModePaddingView.visibility = View.VISIBLE
            stillView.setOnClickListener(footerListener)
            nativeView.setOnClickListener(footerListener)
        } else {
            cardModePaddingView.visibility = View.GONE
            nativeView.setOnClickListener(null)
        }
        isCardMode = shouldBeCard
    }

    /**
     * If this container is already attached, only the still's click handler is reset to
     * resumeMedia, plus optional autoplay. Otherwise the new container is wired to this card's
     * views and listeners.
     */
    override fun setPlayerContainer(playerContainer: PlayerContainer, autoPlay: Boolean, withAudio: Boolean) {
        if (this.playerContainer == playerContainer) {
            stillView.setOnClickListener { resumeMedia(playerContainer, true) }
            if (autoPlay) {
                playMedia()
            }
            return
        } else {
            this.playerContainer = playerContainer
        }
        playerContainer.apply {
            // The container is told it is attached and given videoFrame as texture parent. The
            // event listener, optional Comscore listener, controller and tap handler are then
            // added before audio is enabled.
            viewHolderAttached()
            setTextureParent(videoFrame)
            addListener(playerEventListener)
            // The Comscore listener is created only when bind found a video entry, and it is
            // remembered for removal.
            mediaEntry?.let {
                val context = textureView.context
                val player = this.player
                val data = ComscoreEventRecorder.ComscoreVideoData.fromMediaEntry(it)
                val newListener = ComscoreEventRecorder.ComscoreEventListener(context, player, data)
                comscoreListener = newListener
                addListener(newListener)
            }
            setController(controllerView, adTappedListener)
            textureView.setOnClickListener(controllerListener)
            enableAudio()
        }
        fullscreenButton.setOnClickListener { launchFullscreen() }
        // Subtitles start from the player's current cues, so captions already on screen carry over
        // to this card.
        controllerView.player = playerContainer.player
        playerContainer.player?.apply {
            addListener(videoListener)
            subtitleView.setCues(currentCues.cues)
        }

        // A tap on the still hides it and starts playback.
        stillView.setOnClickListener {
            showStill(false)
            playMedia()
        }
        if (autoPlay) {
            playMedia()
        }
    }


    override fun playMedia() {
        // If the player already wants to play, only the controller and still are hidden, so no new
        // ad request is made.
        if (playerContainer?.player?.playWhenReady == true) {
            showController(false)
            showStill(false)
            return
        }
        val mediaUrl = mediaEntry?.url
        // A media view event is recorded only when both a subcategory and a video URL exist,
        // labelled with the article title or, failing that, the URL.
        subcategory?.let {
            if (mediaUrl != null) {
                recordMediaViewEvent(
                    it.parent, it, article?.title ?: mediaUrl, mediaUrl,
                    MediaItem.MediaType.VIDEO
                )
            }
        }
        showController(false)
        getMediaSourceWithAds(true)
    }

    override fun resumeMedia(playerContainer: PlayerContainer, autoPlay: Boolean) {
        // With no built source object there is nothing to resume, so only the controller is
        // hidden.
        if (mediaSourceObject == null) {
            showController(false)
            return
        }
        // A different container goes through full setup with audio. The same container is rewired
        // to this card's views, and the controller then shows if paused, or hides with the still
        // if playing.
        if (this.playerContainer != playerContainer) {
            setPlayerContainer(playerContainer, autoPlay, true)
            return
        }
        this.playerContainer = playerContainer
        playerContainer.setController(controllerView, adTappedListener)
        playerContainer.setTextureParent(videoFrame)
        playerContainer.textureView.setOnClickListener(controllerListener)

        playerContainer.player?.let {
            subtitleView.setCues(it.currentCues.cues)
        }
        configureCCButton()
        if (playerContainer.player?.playWhenReady == false) {
            showController(true)
        } else {
            showController(false)
            showStill(false)
        }
    }

    /**
     * Only clears playWhenReady; the prepared source and position stay, and the still covers the
     * frame.
     */
    override fun pauseMedia() {
        playerContainer?.player?.playWhenReady = false
        showStill(true)
    }

    /**
     * Stops the player and detaches listeners, surface and controller, then resets the container's
     * error flag and position to 0. The card is left with no error, a hidden controller, and the
     * shutter and still shown.
     */
    override fun removePlayer() {
        playerContainer?.let {
            it.player?.apply {
                stop()
                removeListener(videoListener)
                clearVideoSurface()
            }
            subtitleView.setCues(null)
            it.errored = false
            it.viewHolderDetached()
            comscoreListener?.let { listener -> it.removeListener(listener)}
            it.removeListener(playerEventListener)
            it.currentPosition = 0L
            it.setController(null, null)
        }
        fullscreenButton.setOnClickListener(null)
        ccButton.setOnClickListener(null)
        controllerView.player = null
        // In card mode the still's listener is kept, because it carries the footer listener set by
        // setCardMode.
        if (!isCardMode) {
            stillView.setOnClickListener(null)
        }
        playerContainer = null
        showError(false)
        showController(false)
        showShutter(true)
        showStill(true)
    }

    /**
     * The size is read from the still image view, so it is 0 until that view has been laid out.
     */
    val videoHeight: Int
        get() = stillView.height
    val videoWidth: Int
        get() = stillView.width
    val title: String?
        get() = article?.title
    val shareData: Shareable.Share?
        get() = article?.let { Articles.getShareData(it) }

    /**
     * Fullscreen is launched only when the view's context is an ArticleStreamActivity; in any
     * other host the tap does nothing.
     */
    private fun launchFullscreen() {
        val context = nativeView.context
        if (context is ArticleStreamActivity) {
            context.launchFullscreen(false)
        }
    }

    private fun updateDuration() {
        // Cancels any pending tick first, so at most one is queued. Once there is no player or the
        // controller is hidden, no tick is posted; the loop stops until showController restarts
        // it.
        durationView.removeCallbacks(updateDurationAction)
        val player = playerContainer?.player
        if (player != null && controllerView.visibility == View.VISIBLE) {
            val position = player.currentPosition
            val delay = if (player.playWhenReady && player.playbackState == Player.STATE_READY) {
                // Schedule the next update at the next whole second of playback
                val timeUntilNextUpdate = 1000 - position % 1000
                // Gaps under 200 ms are pushed a second further. For example, at a position of
                // 12,900 ms the gap is 100 ms, so the next update comes after 1,100 ms.
                when {
                    timeUntilNextUpdate < 200 -> timeUntilNextUpdate + 1_000L
                    else -> timeUntilNextUpdate
                }
            } else {
                // Paused, buffering or ended players are polled once per second.
                1_000L
            }
            durationView.text = remainingTime(player, position)
            durationView.postDelayed(updateDurationAction, delay)
        }
    }

    private fun remainingTime(player: ExoPlayer, position: Long): String {
        // The remaining time is duration minus position, never below zero. Before the duration is
        // known the player reports an unset time constant, which counts as 0.
        val duration = maxOf(0L, (player.duration.takeIf { it != C.TIME_UNSET } ?: 0L) - position)
        // For example, a duration of 65,000 ms at position 5,000 ms leaves 60,000 ms, formatted as
        // 1:00.
        return Util.getStringForTime(formatBuilder, formatter, duration)
    }

    private fun configureCCButton() {
        // The CC button appears only when the container reports a caption track index of 0 or
        // more. The icon turns white here if captions are already on, and each tap toggles
        // captions and updates the icon.
        if (playerContainer?.let { it.ccIndex >= 0 } == true) {
            showCC(true)
            if (playerContainer?.ccOn == true) {
                enableCC(true)
            }
            ccButton.setOnClickListener {
                playerContainer?.toggleCC()
                if (playerContainer?.ccOn == true) {
                    enableCC(true)
                } else {
                    enableCC(false)
                }
            }
        } else {
            showCC(false)
        }
    }

    private fun enableCC(shouldEnable: Boolean) {
        // The white icon marks captions on, and the grey icon marks them off.
        val resId = if (shouldEnable) {
            R.drawable.ic_closed_caption_white
        } else {
            R.drawable.ic_closed_caption_grey
        }
        ccButton.setImageResource(resId)
    }

    private fun showCC(shouldShow: Boolean) {
        setViewVisible(ccButton, shouldShow)
    }


    private fun showStill(shouldShow: Boolean) {
        // The group and its member views are set together, so the still and play icon always
        // match.
        setViewVisible(stillGroup, shouldShow)
        setViewVisible(stillView, shouldShow)
        setViewVisible(stillIcon, shouldShow)
    }

    fun showController(shouldShow: Boolean) {
        // Hiding always goes through, but showing is skipped while the player buffers.
        if (shouldShow == false) {
            controllerView.hide()
            return
        } else if (playerContainer?.player?.playbackState == Player.STATE_BUFFERING) {
            return
        }

        // Read before show, so a fresh appearance can be told apart from one already on screen.
        val wasShowing = controllerView.isShown
        playerContainer?.player?.let {
            // The top and bottom info groups are hidden during ads and shown otherwise.
            val showHide = if (it.isPlayingAd) {
                View.GONE
            } else {
                View.VISIBLE
            }
            topInfoGroup.visibility = showHide
            bottomInfoGroup.visibility = showHide
            configureCCButton()
        }
        // The play and pause buttons follow the container's playing state, and the chosen one is
        // re-laid out.
        if (playerContainer?.playing() == true) {
            pauseButton.visibility = View.VISIBLE
            playButton.visibility = View.GONE
            pauseButton.requestLayout()
        } else {
            playButton.visibility = View.VISIBLE
            pauseButton.visibility = View.GONE
            playButton.requestLayout()
        }
        controllerView.show()
        // The duration loop starts only when the controller was not already showing.
        if (wasShowing) {
            return
        }
        updateDuration()
    }

    private fun showError(shouldShow: Boolean) {
        // Cancelling both subscriptions stops a late ad or media-type result from calling
        // playMediaInternal behind the error view. Hiding the error clears the error image's click
        // listener.
        if (shouldShow) {
            adSubscription?.unsubscribe()
            mediaTypeSubscription?.unsubscribe()
            errorGifView.setImageResource(R.drawable.video_error_bg)
            showStill(false)
            showController(false)
            showVideoSpinner(false)
        } else {
            errorGifView.setOnClickListener(null)
        }

        setViewVisible(errorGroup, shouldShow)
        setViewVisible(errorGifView, shouldShow)
        setViewVisible(errorFace, shouldShow)
        setViewVisible(errorMessage, shouldShow)
    }

    private fun showVideoSpinner(shouldShow: Boolean) {
        setViewVisible(videoSpinner, shouldShow)
    }


    private fun showShutter(shouldShow: Boolean) {
        setViewVisible(shutter, shouldShow)
    }

    private fun playMediaInternal() {
        // Prepares the player with the built source and starts it. The CC icon follows the
        // container's caption state, and existing cues are cleared when captions are off.
        val source = mediaSourceObject?.mediaSource
        if (source != null) {
            mediaSourceObject?.setPlayer(playerContainer?.player)
            playerContainer?.player?.prepare(source)
            if (playerContainer?.ccOn == true) {
                enableCC(true)
            } else {
                subtitleView.setCues(null)
                enableCC(false)
            }
            playerContainer?.player?.playWhenReady = true
            showStill(false)
        } else {
            showStill(false)
            showError(true)
            showVideoSpinner(false)
        }
    }

    private fun getMediaSource(shouldPlay: Boolean, vastUri: Uri?) {
        // Resolves the URL's media type and builds a source object, adding ads only when a VAST
        // URI exists. Success and failure both end in playMediaInternal when shouldPlay is set, so
        // a failed lookup shows the error view unless an earlier source object is still held.
        mediaTypeSubscription?.unsubscribe()
        mediaSourceUrl?.let { url ->
            val adBuilder = vastUri?.let {
                ExoUtils.AdBuilder(it, adViewBits, playerContainer?.adEventListener, adsListener)
            }
            mediaTypeSubscription = ExoUtils.resolveMediaType(url).subscribe({ type ->
                val context = nativeView.context
                mediaSourceObject = ExoUtils.getMediaSourceObject(context, url, type, null, adBuilder)
                if (shouldPlay) {
                    playMediaInternal()
                }
            }, {
                Timber.w(it, "Unable to get video for: $url")
                if (shouldPlay) {
                    playMediaInternal()
                }
            })
        } ?: run {
            if (shouldPlay) {
                playMediaInternal()
            }
        }
    }


    private fun getMediaSourceWithAds(shouldPlay: Boolean) {
        // A source object that already carries an ad source is reused, so no new pre-roll is
        // requested until unbind clears it.
        if (mediaSourceObject?.hasAdSource() == true) {
            Timber.w("Controller for ${article?.title} has a mediaSourceObject. Not requesting again.")
            if (shouldPlay) {
                playMediaInternal()
            }
        } else {
            Timber.d("requesting vast preroll for ${article?.title}")
            val context = nativeView.context
            // Otherwise any pending ad request is cancelled and a new one made, delivered on the
            // main thread. A response passes its VAST URI, and a failure passes null, to
            // getMediaSource.
            adSubscription?.unsubscribe()
            adSubscription = videoAdMediator.request(context)
                .toSingle()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Timber.d("Obtained pre-roll response")
                    vastUri = it.vastTagUri
                    getMediaSource(shouldPlay, vastUri)
                }, {
                    Timber.w(it, "Unable to get vast ad for video")
                    getMediaSource(shouldPlay, null)
                })
        }
    }

    private fun setViewVisible(view: View, shouldShow: Boolean) {
        // Hidden views use GONE, so they take no layout space.
        view.visibility = if (shouldShow) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }
}

/**
 * Finds a child view by id, failing with a descriptive message when it is missing or of another type.
 */
private inline fun <reified T : View> View.requireViewOfType(id: Int): T =
    checkNotNull(findViewById<View>(id) as? T) {
        "Unable to find view with id ${resources.getResourceEntryName(id)} and type ${T::class.java.simpleName}"
    }
