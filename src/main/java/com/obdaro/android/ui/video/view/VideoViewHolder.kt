/*
 * Binds one video card in a list to a player container supplied from outside, showing a still
 * image, title, text, date and share button until playback starts. The presenter fills the card
 * through setVideo, setArtwork, setTitle and the other setters; setVideo stores the content URL
 * and ad URI. playMedia calls getMedia while no media source exists; getMedia resolves the media
 * type asynchronously, and its success callback builds the source and calls playMedia again, which
 * prepares, seeks and plays. setPlayerContainer attaches listeners, texture view and controller,
 * resumeMedia reuses an attached container, and removePlayer and detach undo both. Player
 * callbacks drive the spinner, controller, error view and ad overlay, and a self-rescheduling
 * Runnable keeps the remaining-time label current.
 */
package com.obdaro.android.ui.video.view

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import androidx.media3.common.VideoSize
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
import androidx.transition.Fade
import androidx.transition.TransitionManager

import com.obdaro.android.domain.analytics.CustomEventDataMapper
import com.obdaro.android.domain.analytics.TrackEventUseCase
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.mln.session.comscore.ComscoreEventRecorder
import com.obdaro.android.ui.navigation.MlnUriIntents
import com.obdaro.android.ui.utils.formatters.DateFormatter
import com.obdaro.android.ui.video.DefaultVideoAdsListener
import com.obdaro.android.ui.video.ExoUtils
import com.obdaro.android.ui.video.interfaces.Playable
import com.obdaro.android.ui.video.interfaces.PlayerActivity
import com.obdaro.android.ui.video.viewmodel.VideoPresenter
import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.mlndata.content.impl.Shareable
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.newssynergy.farm.R
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator

import java.io.IOException
import java.util.Formatter
import java.util.Locale

import pl.droidsonroids.gif.GifImageView

import rx.Subscription

import timber.log.Timber

// Finds a child view of the given type or fails with a descriptive message.
private inline fun <reified T : View> View.findRequiredView(id: Int): T =
        checkNotNull(findViewById<View>(id) as? T) {
            "Unable to find view with id " + resources.getResourceEntryName(id) + " and type " + T::class.java.simpleName
        }

/**
 * Serves as both the presenter's view and a Playable, so the list host drives playback through
 * setPlayerContainer, playMedia, resumeMedia, pauseMedia and removePlayer while the presenter
 * pushes content in.
 */
class VideoViewHolder(view: View) : PresentableViewHolder<VideoPresenter.VideoView, VideoPresenter>(view), VideoPresenter.VideoView, Playable {

    /**
     * Written in setVideo; getMedia reads it, together with adUri, when building the media source.
     */
    private var contentUrl: String? = null
    /**
     * Set once playMedia has prepared the player and cleared by removePlayer; setPlayerContainer
     * uses it to choose whether a still tap resumes or starts over.
     */
    private var prepared: Boolean = false
    private var adUri: Uri? = null
    /**
     * Stays null until getMedia's lookup succeeds; playMedia treats null as a request to resolve
     * first. Once it has an ad source, setVideo returns early and later setVideo calls are
     * ignored.
     */
    private var mediaSourceObject: ExoUtils.MediaSourceObject? = null
    /**
     * Non-null only between a successful setPlayerContainer and removePlayer; most methods read it
     * through safe calls, so they do nothing while no container is attached.
     */
    private var playerContainer: PlayerContainer? = null
    private var comscoreVideoData: ComscoreEventRecorder.ComscoreVideoData? = null
    /**
     * Kept so removePlayer can remove the same listener instance that setPlayerContainer added.
     */
    private var comscoreListener: ComscoreEventRecorder.ComscoreEventListener? = null
    private var titleString: String? = null
    private var shareData: Shareable.Share? = null
    /**
     * The pending media type lookup; playMedia shows the error view only when this is null or
     * already unsubscribed.
     */
    private var mediaTypeSubscription: Subscription? = null
    private val dimmerOverlay: View = itemView.findRequiredView<View>(R.id.overlay)

    private var isContentExpanded = false

    private val videoFrame: AspectRatioFrameLayout = itemView.findRequiredView(R.id.video_frame)

    private val subtitleView = videoFrame.findRequiredView<SubtitleView>(R.id.subtitle_view)
    /**
     * Covers the video frame until the first frame renders; removePlayer makes it visible again.
     */
    private val shutter = videoFrame.findRequiredView<View>(R.id.shutter)

    private val errorGroup: Group = itemView.findRequiredView(R.id.error_group)
    private val errorGifView: GifImageView = itemView.findRequiredView(R.id.error_gif_surface)

    private val controller: PlayerControlView = itemView.findRequiredView(R.id.controller_topless)

    private val bottomInfoGroup = controller.findRequiredView<Group>(R.id.bottom_info_group)
    private val durationView = controller.findRequiredView<TextView>(R.id.duration)
    private val ccButton = controller.findRequiredView<ImageButton>(R.id.closed_caption)
    /**
     * The next and previous buttons stay hidden on this card.
     */
    private val nextButton = controller.findRequiredView<ImageButton>(R.id.next)
            .apply { visibility = View.GONE }
    private val prevButton = controller.findRequiredView<ImageButton>(R.id.previous)
            .apply { visibility = View.GONE }
    /**
     * These clicks go through controller.player, so they do nothing once removePlayer has set it
     * to null.
     */
    private val playButton = controller.findRequiredView<ImageButton>(R.id.exo_play)
            .apply { setOnClickListener { controller.player?.play() } }
    private val pauseButton = controller.findRequiredView<ImageButton>(R.id.exo_pause)
            .apply { setOnClickListener { controller.player?.pause() } }

    private val constraintLayout: ConstraintLayout = itemView.findRequiredView<ConstraintLayout>(R.id.constraint_container)

    private val loadingSpinner: ProgressBar = itemView.findRequiredView(R.id.loading_spinner)
    private val stillGroup: Group = itemView.findRequiredView(R.id.still_group)
    private val stillView: ImageView = itemView.findRequiredView(R.id.still_image)
    private val titleView: TextView = itemView.findRequiredView(R.id.dark_video_card_title)
    private val contentView: TextView = itemView.findRequiredView(R.id.dark_video_card_subtitle)

    private val dateView: TextView = itemView.findRequiredView(R.id.dark_article_card_footer_text)
    /**
     * SRC_IN keeps the icon's shape and replaces its color with the fixed color.
     */
    private val shareButton: ImageView = itemView.findRequiredView<ImageView>(R.id.dark_article_card_footer_share_button).apply { setColorFilter(PorterDuffColorFilter(Color.parseColor("#ffFFFFFF"), PorterDuff.Mode.SRC_IN)) }
    /**
     * Describes where the ad overlay sits; getMedia passes it as the ad view provider. homeIndex
     * is read at construction, so it is the overlay's position in the freshly inflated layout.
     */
    val adViewBits: ExoUtils.AdViewBits = ExoUtils.AdViewBits(
            overlay = itemView.findRequiredView<FrameLayout>(R.id.ad_overlay),
            overlayId = R.id.ad_overlay,
            homeParent = constraintLayout,
            homeParentId = R.id.video_frame,
            currentParent = constraintLayout,
            homeIndex = constraintLayout.indexOfChild(itemView.findRequiredView<View>(R.id.ad_overlay))

    )

    /**
     * Shared by every remainingTime call; Util.getStringForTime clears the builder before
     * formatting into it.
     */
    private val formatBuilder = StringBuilder()
    private val formatter = Formatter(formatBuilder, Locale.getDefault())

    private val playerEventListener: Player.Listener = object : Player.Listener {
        override fun onTracksChanged(tracks: Tracks) {
            super.onTracksChanged(tracks)
            // Re-evaluated on each track change, so the ad overlay is visible only while the
            // player reports an ad.
            if (playerContainer?.player?.isPlayingAd == true) adViewBits.setOverlayVisibility(View.VISIBLE)
            else adViewBits.setOverlayVisibility(View.GONE)
        }

        override fun onPlayerError(error: PlaybackException) {
            // The error view is shown first whatever the code; the when below only chooses the log
            // label.
            showError()

            when (error.errorCode) {
                1000 -> {
                    Timber.e("TYPE_UNEXPECTED: ${error.message}")
                }
                3001 -> {
                    Timber.e("TYPE_RENDERER: ${error.message}")
                }
                1001 -> {
                    Timber.e("TYPE_REMOTE: ${error.message}")
                }
                4003 -> {
                    Timber.e("TYPE_SOURCE: ${error.message}")
                }
                2008 -> {
                    Timber.e("TYPE_OUT_OF_MEMORY: ${error.message}")
                }
                else -> {
                    Timber.e("UNKNOWN ERROR: ${error.message}")
                }
            }
        }

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            // The spinner shows only while buffering and with no error on screen; every other
            // state hides it.
            if (playbackState == Player.STATE_BUFFERING && errorGroup.visibility != View.VISIBLE) {
                showSpinner()
            } else {
                hideSpinner()
            }
            if (playWhenReady) {
                // While playback is requested the controller hides itself after 4000 ms.
                controller.showTimeoutMs = 4000
            }

            // if end of playback or ground state, force controller to show no matter what
            if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED) {
                // This check runs after the playWhenReady one, so an idle or ended player gets 0
                // even when playWhenReady is true.
                controller.showTimeoutMs = 0
            }

            // Runs on every state change; showController itself returns early while buffering.
            showController()
        }
    }

    /**
     * Held in a field so the same instance can be removed before it is posted again.
     */
    private val updateDurationAction = Runnable { updateDuration() }

    private fun updateDuration() {
        // Removing first keeps at most one tick queued, even when showController calls this while
        // a tick is pending.
        durationView.removeCallbacks(updateDurationAction)
        val player = playerContainer?.player
        // The loop stops once the controller is hidden or no player is attached; showController
        // restarts it when the controller reappears.
        if (player != null && controller.visibility == View.VISIBLE) {
            val position = player.currentPosition

            val delayMs = when {
                player.playWhenReady && player.playbackState == Player.STATE_READY -> {
                    // Aims the next tick at the next whole second of playback: at 12 850 ms diff
                    // is 150, under 200, so it waits 1150 ms; at 12 300 ms it waits 700 ms.
                    val diff = 1000 - position % 1000
                    if (diff < 200) {
                        diff + 1000
                    } else {
                        diff
                    }
                }
                else -> 1000L
            }
            durationView.text = remainingTime(player, position)
            durationView.postDelayed(updateDurationAction, delayMs)
        }
    }

    private val videoListener = object : Player.Listener {
        override fun onVideoSizeChanged(videoSize: VideoSize) {
            videoFrame.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT
            videoFrame.setAspectRatio(16F / 9)
        }

        override fun onRenderedFirstFrame() {
            shutter.visibility = View.GONE
        }
    }

    private val adSourceListener: MediaSourceEventListener = object : DefaultVideoAdsListener {
        // These overrides only forward to DefaultVideoAdsListener.
        override fun onDownstreamFormatChanged(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?, mediaLoadData: MediaLoadData) { super.onDownstreamFormatChanged(windowIndex, mediaPeriodId, mediaLoadData) }
        override fun onLoadCanceled(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) { super.onLoadCanceled(windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData) }
        override fun onLoadCompleted(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) { super.onLoadCompleted(windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData) }
        override fun onLoadStarted(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData, retryCount: Int) { super.onLoadStarted(windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData, retryCount) }
        override fun onUpstreamDiscarded(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId, mediaLoadData: MediaLoadData) { super.onUpstreamDiscarded(windowIndex, mediaPeriodId, mediaLoadData) }
        override fun onLoadError(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData, error: IOException, wasCanceled: Boolean) {
            // Only ad load failures are handled: the player is re-prepared with the content source
            // alone, so the video plays without ads. Other load errors are ignored here.
            if (error is AdsMediaSource.AdLoadException) {
                Timber.w("Ad Load Error: ${error.message}")
                playerContainer?.player?.let { player ->
                    player.prepare(mediaSourceObject?.contentSource!!)
                }
            }
        }
    }

    /**
     * Duration minus position, clamped at zero; an unknown duration counts as 0. For example,
     * duration 20 000 and position 20 300 give -300, shown as zero.
     */
    private fun remainingTime(player: ExoPlayer, position: Long): String =
            Util.getStringForTime(formatBuilder, formatter, maxOf(0L, (player.duration.takeIf { it != C.TIME_UNSET } ?: 0L) - position))


    /**
     * The fade targets only the overlay. removePlayer dims the card, and playMedia and resumeMedia
     * undim it.
     */
    private fun dimView(shouldDim: Boolean) {
        val visibility = if (shouldDim) View.VISIBLE else View.GONE

        TransitionManager.beginDelayedTransition(itemView as ViewGroup, Fade().addTarget(dimmerOverlay.id))
        dimmerOverlay.visibility = visibility
    }

    private fun showController() {
        // The play/pause swap happens before the buffering early return, so the buttons stay
        // current even while the controller is not shown.
        if (playerContainer?.playing() == true) {
            showPauseButton()
        } else {
            showPlayButton()
        }

        // With no player the state is null, which differs from STATE_BUFFERING, so the controller
        // still shows.
        val shouldShow = playerContainer?.player?.playbackState != Player.STATE_BUFFERING
        if (!shouldShow) return

        val isAd = playerContainer?.player?.isPlayingAd ?: false
        // The bottom info row is hidden during ads.
        val showInfo = if (isAd) View.GONE else View.VISIBLE
        bottomInfoGroup.visibility = showInfo
        configureCCButton()

        // updateDuration starts only if the controller was hidden, because a showing controller
        // already has a tick queued.
        val wasShowing = controller.isShown
        controller.show()
        if (!wasShowing) updateDuration()
    }

    private fun showPauseButton() {
        playButton.visibility = View.GONE
        pauseButton.visibility = View.VISIBLE
    }

    private fun showPlayButton() {
        pauseButton.visibility = View.GONE
        playButton.visibility = View.VISIBLE
    }

    fun hideController() {
        controller.hide()
    }

    /**
     * The still and the ad overlay are kept opposite: hiding the still shows the overlay, and
     * showStill below hides it.
     */
    private fun hideStill() {
        adViewBits.setOverlayVisibility(View.VISIBLE)
        stillGroup.visibility = View.GONE
    }

    private fun showStill() {
        stillGroup.visibility = View.VISIBLE
        adViewBits.setOverlayVisibility(View.GONE)
        hideSpinner()
    }

    private fun showSpinner() {
        loadingSpinner.visibility = View.VISIBLE
    }

    private fun hideSpinner() {
        loadingSpinner.visibility = View.GONE
    }

    private fun showError() {
        // A visible error view means this already ran, so repeated errors do not rebind it.
        if (errorGifView.visibility == View.VISIBLE) {
            return
        }

        // Tapping the error image brings up the controller.
        errorGifView.setOnClickListener {
            showController()
        }
        errorGifView.setImageResource(R.drawable.video_error_bg)

        errorGroup.visibility = View.VISIBLE
        hideStill()
        hideController()
        hideSpinner()

        // INVISIBLE keeps the texture view's layout space; hideError makes it visible again.
        playerContainer?.textureView?.visibility = View.INVISIBLE
    }

    /**
     * Ends in showStill, so the still returns; playMedia then hides it with hideStill after
     * preparing.
     */
    private fun hideError() {
        errorGifView.setOnClickListener(null)
        errorGroup.visibility = View.GONE
        playerContainer?.textureView?.visibility = View.VISIBLE
        showStill()
    }

    private fun saveState() {
        val player = playerContainer?.player ?: return
        // A position at or past the duration is saved as 0, so a finished video restarts. When the
        // duration is C.TIME_UNSET, a large negative value, the comparison also holds and 0 is
        // saved.
        presenter?.position = if (player.currentPosition >= player.duration) 0L else player.currentPosition
    }

    private fun whiteCC() { ccButton.setImageResource(R.drawable.ic_closed_caption_white) }
    private fun greyCC() { ccButton.setImageResource(R.drawable.ic_closed_caption_grey) }

    private fun configureCCButton() {
        // A negative index, or no container, hides the button.
        val idx = playerContainer?.ccIndex ?: -1
        if (idx >= 0) {
            Timber.e("Showing CC button.")
            ccButton.visibility = View.VISIBLE

            // Only the on state is painted here; validateCC and playMedia paint the off state.
            if (playerContainer?.ccOn == true) whiteCC()

            // Each click toggles captions and then repaints the icon from the ccOn value read
            // back.
            ccButton.setOnClickListener {
                playerContainer?.toggleCC()
                if (playerContainer?.ccOn == true) {
                    whiteCC()
                } else {
                    greyCC()
                }
            }
        } else {
            Timber.e("no CC availible")
            ccButton.visibility = View.GONE
        }
    }

    /**
     * When captions are off the cues are cleared, so the last subtitle does not stay on screen.
     */
    private fun validateCC() {
        if (playerContainer?.ccOn == true) {
            whiteCC()
        } else {
            greyCC()
            subtitleView.setCues(null)
        }
    }

    /**
     * Reports the still image's laid-out size, which is 0 before layout.
     */
    fun getVideoHeight(): Int = stillView.height
    fun getVideoWidth(): Int = stillView.width
    fun getTitle(): String? = titleString

    /**
     * When the same container is passed again, only a resume is posted and the listeners are not
     * added a second time. A different container is parented before the error check, but
     * this.playerContainer is assigned only when it has not errored.
     */
    override fun setPlayerContainer(playerContainer: PlayerContainer, autoPlay: Boolean, withAudio: Boolean) {
        if (playerContainer == this.playerContainer) {
            // Posting puts the resume on the view's message queue, so it runs after this call
            // returns.
            itemView.post {
                resumeMedia(playerContainer, autoPlay)
            }

            if (prepared) {
                stillView.setOnClickListener {
                    resumeMedia(playerContainer, true)
                }
            } else {
                stillView.setOnClickListener { playMedia() }
            }
            return
        }

        // The overlay is cleared unless the current source has an ad.
        if (mediaSourceObject?.hasAdSource() != true) {
            adViewBits.clearOverlay()
        }

        playerContainer.viewHolderAttached()
        playerContainer.setTextureParent(videoFrame)

        if (playerContainer.errored) {
            showError()
            dimView(false)
            return
        }
        playerContainer.player.addListener(playerEventListener)
        // The analytics listener is added only when setVideo has already supplied video data.
        comscoreVideoData?.let { data ->
            val listener = ComscoreEventRecorder.ComscoreEventListener(context, playerContainer.player, data)
            comscoreListener = listener
            playerContainer.player.addListener(listener)
        }
        playerContainer.player.addListener(videoListener)

        this.playerContainer = playerContainer

        playerContainer.textureView?.let { this.playerContainer?.player?.setVideoTextureView(it) }

        controller.player = this.playerContainer?.player
        this.playerContainer?.setController(controller, adTappedListener)

        // Only autoPlay true with withAudio false skips enableAudio.
        if (withAudio || !autoPlay) {
            playerContainer.enableAudio()
        }

        // Taps on the video go to controllerListener.
        playerContainer.textureView.setOnClickListener(controllerListener)
        if (autoPlay) {
            itemView.post {
                playMedia()
            }
        }
        stillView.setOnClickListener {
            playMedia()
        }
    }

    /**
     * A tap enables audio first and shows the controller only when no ad is playing.
     */
    private val controllerListener = View.OnClickListener {
        playerContainer?.enableAudio()
        playerContainer?.player?.let {
            if (!it.isPlayingAd) {
                showController()
            }
        }
    }

    /**
     * Tapping an ad shows the controller, and skipping it hides the controller.
     */
    private val adTappedListener = object : PlayerContainer.OnAdTappedListener {
        override fun onAdTapped() {
            showController()
        }

        override fun onAdSkipped() {
            hideController()
        }
    }

    override fun playMedia() {
        MLNSession.getExistingInstance(context)

        // getMedia's success callback calls playMedia again, which then takes the prepare path
        // below.
        if (mediaSourceObject == null) {
            getMedia(playerContainer?.playing() == true)
            return
        }

        // Returns when playback is already requested, so repeated calls do not prepare the player
        // again.
        if (playerContainer?.player?.playWhenReady == true) return

        dimView(false)
        presenter?.recordVideoView()
        hideController()
        // An errored container skips preparing and falls through to the error decision below.
        if (mediaSourceObject != null && playerContainer?.errored != true) {

            hideError()
            playerContainer?.player?.let { mediaSourceObject?.setPlayer(it) }

            playerContainer?.player?.prepare(mediaSourceObject?.mediaSource!!)
            prepared = true
            val position = presenter?.position ?: 0
            val playerPosition = playerContainer?.currentPosition ?: 0
            // The larger of the presenter's saved position and the container's wins: saved 30 000
            // with container 0 seeks to 30 000.
            val start = if (playerPosition < position) position else playerContainer?.currentPosition ?: 0

            playerContainer?.player?.seekTo(start)

            if (playerContainer?.ccOn == true) {
                whiteCC()
            } else {
                subtitleView.setCues(null)
                greyCC()
            }

            // Playback starts only after the source is prepared, the seek is set and captions are
            // styled.
            playerContainer?.player?.playWhenReady = true
            hideStill()
            return
        }

        // only show error if some one isn't waiting things to come back -- will assume everything will be a go shortly if that's the case
        if (mediaTypeSubscription == null || mediaTypeSubscription?.isUnsubscribed != false) {
            showError()
        } else {
            Timber.d("waiting on shit to come back")
        }
    }

    /**
     * Does nothing but hide the controller when no source has been resolved yet.
     */
    override fun resumeMedia(playerContainer: PlayerContainer, autoPlay: Boolean) {
        if (mediaSourceObject == null) {
            hideController()
            return
        }

        // A different container goes through setPlayerContainer, with the activity's autoPlay and
        // audio on; if the context is not a PlayerActivity, it is only logged.
        if (playerContainer != this.playerContainer) {

            val activity = context as? PlayerActivity
            activity?.let {
                setPlayerContainer(playerContainer, it.autoPlay, true)
            } ?: Timber.e("viewholder context is not player activity: ${context.javaClass.simpleName}")
            return
        }

        // Same container: the controller, texture parent and click handler are bound again without
        // preparing, so playback continues from the player's current state.
        this.playerContainer = playerContainer
        playerContainer.setController(controller, adTappedListener)

        playerContainer.setTextureParent(videoFrame)

        playerContainer.textureView.setOnClickListener(controllerListener)


        validateCC()

        // Sets playWhenReady directly; the check below reads back that same value.
        playerContainer.player.playWhenReady = autoPlay

        if (!playerContainer.player.playWhenReady) {
            showController()
        } else {
            hideController()
            hideStill()
        }
        dimView(false)
    }

    /**
     * Pauses before saveState, so the saved position is where playback stopped.
     */
    override fun pauseMedia() {
        playerContainer?.player?.playWhenReady = false
        showStill()
        saveState()
    }

    /**
     * Resets the container: listeners removed, surface cleared, errored cleared and its position
     * set to 0, so the next playMedia starts from the presenter's saved position.
     */
    override fun removePlayer() {
        prepared = false
        shutter.visibility = View.VISIBLE
        dimView(true)

        playerContainer?.player?.let { player ->
            player.stop()
            player.removeListener(videoListener)
            player.removeListener(playerEventListener)
            comscoreListener?.let { player.removeListener(it) }
            player.clearVideoSurface()
            playerContainer?.errored = false
            playerContainer?.viewHolderDetached()

            playerContainer?.setController(null, null)

            playerContainer?.currentPosition = 0
        }

        // hideError also calls showStill, which is called again below.
        if (errorGroup.visibility == View.VISIBLE) {
            hideError()
        }

        playerContainer = null

        // With no player the controller's play and pause clicks do nothing.
        controller.player = null
        ccButton.setOnClickListener(null)

        hideController()
        showStill()
    }

    /**
     * Records the view twice, as a session media view event and through TrackEventUseCase.
     */
    override fun onRecordVideoView(cat: Category, subcat: Subcategory, title: String, videoUrl: String) {
        MLNSession.getExistingInstance(context).let {
            it.recordEvent(it.eventFactory.createMediaViewEvent(cat.name, subcat.name, title, videoUrl, MediaItem.MediaType.VIDEO))
        }
        TrackEventUseCase().invoke(CustomEventDataMapper.mapVideoViewContent(cat.name, subcat.name, title, videoUrl))
    }

    override fun getShareData(): Shareable.Share? {
        return shareData
    }

    override fun setArtwork(imageUrl: String?) {
        // A null or blank URL falls back to the default still string resource; the placeholder
        // shows while Picasso loads, and fit waits until stillView is measured.
        val creator: RequestCreator = if (imageUrl?.isNotBlank() == true) {
            Picasso.get().load(Uri.parse(imageUrl))
        } else {
            Picasso.get().load(Uri.parse(context.getString(R.string.default_video_still)))
        }
        creator.placeholder(ContextCompat.getDrawable(context, R.drawable.image_placeholder)!!)
                .centerCrop()
                .fit()
                .into(stillView)

        if (mediaSourceObject?.hasAdSource() != true) {
            adViewBits.clearOverlay()
        }
    }

    override fun setContent(content: String?) {
        // Null or blank content hides the subtitle view.
        if (!content.isNullOrBlank()) {
            contentView.visibility = View.VISIBLE
            contentView.text = content
        } else
            contentView.visibility = View.GONE
    }

    override fun setPubDate(pubDate: Long?) {
        // A null date leaves whatever text the view already has.
        pubDate?.let {
            dateView.text = DateFormatter.formatElapsedTime(context.resources, it)
        }
    }

    override fun setShare(share: Shareable.Share?) {
        // Stored so getShareData can return it.
        shareData = share

        shareButton.bindOrHide(share) { value ->
            setOnClickListener {
                onShare(value)
            }
        }
    }

    override fun setTitle(title: String?) {
        // Stored before binding, since the bind lambda reads the field and not the parameter.
        this.titleString = title
        titleView.bindOrHide(title) {
            text = titleString
        }
    }

    override fun setVideo(videoUrl: String?, videoTitle: String?, videoId: String?, vastUri: Uri?) {
        // The analytics data is rebuilt on every call, even when one of the early returns below is
        // taken.
        comscoreVideoData = ComscoreEventRecorder.ComscoreVideoData(videoId, videoTitle)

        if (mediaSourceObject?.hasAdSource() == true) {
            Timber.e("Video already has ad so all sources are a go. returning")
            return
        }
        if (videoUrl == null) {
            Timber.e("Erroring player. videoUrl is null.")
            showError()
            return
        }

        // Read before hideController, and used with the container's autoPlay to decide whether to
        // start right away.
        val playing = playerContainer?.playing() ?: false

        contentUrl = videoUrl
        adUri = vastUri

        subtitleView.setUserDefaultStyle()
        subtitleView.setUserDefaultTextSize()
        hideController()

        if (playing || playerContainer?.autoPlay == true) {
            playMedia()
        }
    }


    private fun getMedia(wasPlaying: Boolean) {
        val contentUrl = this.contentUrl
        // With no URL there is nothing to resolve, so the error view is shown, since playMedia
        // would only call getMedia again while mediaSourceObject is still null. Any earlier
        // lookup is cancelled so that only the latest URL can set mediaSourceObject.
        if (contentUrl.isNullOrBlank()) {
            showError()
            return
        } else {
            mediaTypeSubscription?.unsubscribe()
        }

        // The spinner and hidden still appear only when playback is expected to start after
        // resolving.
        if (wasPlaying || playerContainer?.autoPlay == true) {
            showSpinner()
            hideStill()
        }
        // Only a VAST URI yields an ad builder; it takes the container's adEventListener as it is
        // at this moment.
        val adBuilder = if (adUri != null) {
            ExoUtils.AdBuilder(
                    vastUri = adUri!!,
                    adViewProvider = adViewBits,
                    adsEventListener = playerContainer?.adEventListener,
                    adSourceListener = adSourceListener
            )
        } else {
            null
        }
        // The success callback calls playMedia. On failure mediaSourceObject stays null and the
        // error view is shown.
        mediaTypeSubscription = ExoUtils.resolveMediaType(contentUrl)
                .subscribe({
                    // With mediaSourceObject now set, playMedia prepares and plays instead of
                    // resolving again.
                    mediaSourceObject = ExoUtils.getMediaSourceObject(context, contentUrl, it, null, adBuilder)
                    playMedia()
                }) {
                    Timber.w(it, "Unable to get mediaSourceObject for url:$contentUrl and vastUri:${adUri?.toString()}")
                    showError()
                }
    }

    override fun onShare(share: Shareable.Share) {
        context.startActivity(MlnUriIntents.shareIntent(context, share))
    }


    /**
     * hideError ends in showStill, so the card is left paused on its still image.
     */
    override fun stop() {
        pauseMedia()
        hideError()
    }

    /**
     * Unsubscribes before releasing, so a pending lookup can no longer set mediaSourceObject
     * afterwards. pauseMedia runs before removePlayer, so the position is saved while the
     * container is still attached.
     */
    override fun detach() {
        shareButton.setOnClickListener(null)
        shareData = null
        stillView.setOnClickListener(null)
        if(isContentExpanded){
            contentView.callOnClick()
        }
        contentView.setOnClickListener(null)
        pauseMedia()
        mediaTypeSubscription?.unsubscribe()
        mediaTypeSubscription = null
        mediaSourceObject?.release()
        mediaSourceObject = null

        removePlayer()
        titleString = null
    }


    /**
     * Creates cells from view_video_cell with attachToRoot false, leaving the parent to add the
     * view.
     */
    companion object {
        @JvmStatic
        val FACTORY: ViewHolderFactory<VideoViewHolder> = object : ViewHolderFactory<VideoViewHolder> {
            override fun getViewHolderType(): Class<VideoViewHolder> {
                return VideoViewHolder::class.java

            }

            override fun createViewHolder(parent: ViewGroup): VideoViewHolder {
                return VideoViewHolder(LayoutInflater.from(parent.context)
                        .inflate(R.layout.view_video_cell, parent, false))
            }
        }
    }
}
