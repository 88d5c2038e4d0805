/*
 * Wraps a Media3 ExoPlayer in a frame layout that draws video on a TextureView and overlays its
 * own controls, spinner, error panel, still image and closed-caption button. The init block
 * inflates the layout and looks up the child views. setPlayer then attaches a player, its track
 * selector and two internal listeners, and prepare hands a media source to that player. Player
 * callbacks drive what is visible: buffering shows the spinner, errors show the error panel, the
 * first rendered frame lifts the shutter and unlocks the controller, and the end of playback shows
 * the replay button. setViewConfiguration switches padding and control groups between the live,
 * on-demand, fullscreen and ad layouts, while removePlayer and destroy detach the player again.
 */
package com.obdaro.android.ui.video.view

import android.content.Context
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerControlView
import androidx.media3.ui.SubtitleView

import com.obdaro.android.ui.video.ExoUtils
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.newssynergy.farm.R
import com.squareup.picasso.Picasso

import java.util.Formatter
import java.util.Locale

import kotlin.properties.Delegates

import pl.droidsonroids.gif.GifImageView

import timber.log.Timber

/**
 * Finds a view of the given type, failing with a descriptive message when it is missing.
 */
private inline fun <reified T : View> View.findTypedView(id: Int): T =
    findViewById<View>(id) as? T
        ?: throw IllegalStateException("Unable to find view with id ${resources.getResourceEntryName(id)} and type ${T::class.java.simpleName}")

class VideoPlayerView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr){
    // Index of the closed-caption track found for the current tracks, or -1 when there is none.
    // The caption toggles pass it to ExoUtils.enableTextTrack.
    private var ccIndex = -1
    // Controller auto-hide delay in milliseconds, used while playback is wanted. A timeout of 0 is
    // used instead to keep the controller up while paused.
    private val defaultTimeout = 4000
    // Set only through setPlayer and cleared by removePlayer, so callers can read the player but
    // not replace it directly.
    var player: ExoPlayer? = null
        private set
    // Holds listeners registered through addListener, so that removeAddedListeners can detach them
    // from the player before it is dropped.
    private val listenerList: MutableList<Player.Listener> = ArrayList()
    private val constraintLayout: ConstraintLayout
    private val bottomContainer: ConstraintLayout
    private val controller: PlayerControlView
    private val videoSurface: TextureView
    private val durationView: TextView
    private val shutter: FrameLayout
    private val spinner: ProgressBar
    private val errorLayout: Group
    private val prevButton: ImageButton
    private val nextButton: ImageButton
    private val ccButton: ImageButton
    private val exitButton: ImageButton
    private val shareButton: ImageButton
    private val topInfoGroup: Group
    private val titleView: TextView
    // Last source passed to prepare, stored even when it is null or has no media source. destroy
    // releases it.
    private var mediaSourceObject: ExoUtils.MediaSourceObject? = null
    private var controlListener: OnControlClick? by WeakRef<OnControlClick>()
    private var controllerVisibilityListener: ControllerVisibilityListener? = null
    private val playButton: ImageButton
    private val pauseButton: ImageButton
    private val muteButton: ImageButton
    private val muteButtonReserveSpace: ImageButton
    private val aspectRatioFrame: AspectRatioFrameLayout
    private val subtitleView: SubtitleView
    private val stillImageView: ImageView
    private val stillPlayIcon: ImageView
    private val errorGifSurface: GifImageView
    // Comes with the player in setPlayer. The caption lookup and the caption toggles skip their
    // work while it is null.
    var trackSelector: DefaultTrackSelector? = null
        private set
    // Whether captions are currently on, as reported by ExoUtils.enableTextTrack. toggleCC reads
    // it to choose between enabling and disabling.
    private var ccOn = false
    // Gates the previous and next click handlers. Each flag is set together with its button icon
    // by the enable and disable methods.
    private var canPrevious = false
    private var canNext = false

    // Ad overlay views and indices, built at the end of init and exposed for ad playback code.
    val adViewBits: ExoUtils.AdViewBits

    private val seekGroup: View
    private val liveGroup: Group
    // Bottom and top padding read from the control container at init. The LIVE configuration uses
    // half of each value, and the fullscreen configurations use the full values.
    private val topInfoGroupPadding: Int
    private val topInfoGroupTopPadding: Int
    // Last mute state requested through setMute. The controller visibility listener keeps the mute
    // button shown while it is true.
    private var isMuted = false

    private val pausePlayFrame: FrameLayout
    private val playAgainButton: ImageButton
    private val countdownView: TextView

    // Stays false until the first video frame renders. Until then showController does nothing,
    // including for taps and for errors that happen earlier.
    private var allowController = false

    // Visibility is written only when the value actually changes, so assigning the current value
    // leaves the button as it is.
    var isShareShowing: Boolean by Delegates.observable(true) {_,old,new ->
        if(old != new) shareButton.visibility = if (new) View.VISIBLE else View.GONE
    }
    var isSeekShowing: Boolean by Delegates.observable(true) {_,old,new ->
        if(old!=new) seekGroup.visibility = if (new) View.VISIBLE else View.GONE
    }
    // True while the replay button is showing. It makes showPlayAgain and hidePlayAgain return
    // early when repeated, so repeated state callbacks do not pause or play again.
    private var playAgain = false

    // prepare attaches this to the still image when playback should not start, so a tap on the
    // still unmutes and starts playback.
    private val stillClickListener: OnClickListener = OnClickListener {
        setMute(false)
        play()
    }

    // Starts as VOD, so a first setViewConfiguration(VOD) call is ignored and the layout keeps its
    // own padding and visibilities.
    private var currentConfiguration = Configuration.VOD
    private val playerEventListener: Player.Listener = object : Player.Listener {
        override fun onTracksChanged(tracks: Tracks) {
            super.onTracksChanged(tracks)
            // Non-empty track groups trigger a caption index lookup, which falls back to -1 when
            // the player or the selector is missing. Empty groups mean nothing is loaded yet, so
            // the error panel is cleared and the spinner is shown.
            ccIndex = if (tracks.groups.isNotEmpty()) player?.let { trackSelector?.let { ts -> ExoUtils.findClosedCaptionsIndex(it, ts) } } ?: -1 else {
                hideError()
                showSpinner()
                -1
            }

            // The caption button is shown only when a caption track index was found.
            if (ccIndex == -1) {
                hideCC()
            } else {
                showCC()
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            // The controller is hidden first, and then showError shows it again, but only if a
            // frame has already rendered. A pause is also dispatched through the controller.
            Timber.e(error, "Video Player Error")
            hideController()
            setStillVisibility(View.GONE)
            hideSpinner()
            showError()
            pause()
        }

        // Sets the timeout, spinner, replay button and controller from the play intent and the
        // playback state together. For example, paused while ready gives timeout 0, no spinner and
        // a shown controller. Playing while buffering in VOD hides the controller and shows the
        // spinner, but in LIVE the controller stays shown.
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            if (playWhenReady) {
                setTimeoutMs(defaultTimeout)
            }

            if (!playWhenReady) {
                showController()
                setTimeoutMs(0)
            }

            if (playbackState == Player.STATE_BUFFERING) {
                if (currentConfiguration == Configuration.VOD || currentConfiguration == Configuration.VOD_FULLSCREEN) {
                    hideController()
                }
                showSpinner()
            } else if (playbackState == Player.STATE_READY && playWhenReady) {
                hideSpinner()
            } else {
                hideSpinner()
            }
            // STATE_ENDED shows the replay button, which also pauses. Any other state hides it,
            // and hiding dispatches play, but only when the replay button was showing.
            if (playbackState == Player.STATE_ENDED) {
                showPlayAgain()
            } else {
                hidePlayAgain()
            }
            // The controller is shown for every state except buffering in the two VOD
            // configurations, which matches the hide above.
            if (playbackState != Player.STATE_BUFFERING ||
                (currentConfiguration != Configuration.VOD && currentConfiguration != Configuration.VOD_FULLSCREEN)) {
                showController()
            }
        }
    }

    // Without a loaded drawable, both still views stay GONE whatever visibility is asked for, so
    // the play icon never sits over an empty image.
    private fun setStillVisibility(visibility: Int) {
        if (stillImageView.drawable == null) {
            stillImageView.visibility = View.GONE
            stillPlayIcon.visibility = View.GONE
        } else {
            stillImageView.visibility = visibility
            stillPlayIcon.visibility = visibility
        }
    }

    private val videoListener: Player.Listener = object : Player.Listener {
        override fun onVideoSizeChanged(videoSize: VideoSize) {
            // The ratio is width times pixel aspect, divided by height, and a zero height falls
            // back to 1. For example, 1440x1080 with a pixel ratio of 1.333 gives about 1.78. The
            // frame also switches from the ZOOM mode set in init to FIT once real dimensions are
            // known.
            val videoRatio = if (videoSize.height == 0) 1f else videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
            aspectRatioFrame.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            aspectRatioFrame.setAspectRatio(videoRatio)
        }

        override fun onRenderedFirstFrame() {
            // The first frame unlocks the controller and removes the shutter that covers the
            // surface while no frame is drawn.
            allowController = true
            hideShutter()
        }
    }

    // Play, pause and toggle are sent as media key events through the control view, so they act on
    // whichever player the controller currently holds.
    private fun play(playerControlView: PlayerControlView) {
        playerControlView.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY))
    }

    private fun pause(playerControlView: PlayerControlView) {
        playerControlView.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE))
    }

    private fun playPause(playerControlView: PlayerControlView) {
        playerControlView.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
    }

    // Swaps the play/pause frame for the replay button, pauses and shows the controller. It
    // returns early when the replay button is already showing.
    private fun showPlayAgain() {
        if (playAgain) {
            return
        }
        playAgain = true
        playAgainButton.visibility = View.VISIBLE
        pausePlayFrame.visibility = View.GONE
        pause()
        showController()
    }

    // Reverses showPlayAgain, resumes playback and clears the next-video countdown text.
    private fun hidePlayAgain() {
        if (!playAgain) {
            return
        }
        playAgain = false
        pausePlayFrame.visibility = View.VISIBLE
        playAgainButton.visibility = View.GONE
        play()
        clearCountdownText()
    }

    private fun clearCountdownText() {
        countdownView.text = ""
    }

    // Setting the timeout alone does not restart the countdown of a controller that is already
    // visible. Calling show again restarts it, so the new value takes effect at once.
    fun setTimeoutMs(ms: Int) {
        controller.showTimeoutMs = ms
        if (controller.isShown) {
            controller.show()
        }
    }

    fun setControllerVisibilityListener(listener: ControllerVisibilityListener?) {
        controllerVisibilityListener = listener
    }

    // Does nothing while the controller is already visible or before the first frame has rendered.
    // Otherwise it notifies the listener, shows the controls, starts the remaining-time refresh
    // and picks the play or pause button from playWhenReady.
    fun showController() {
        if (!controller.isVisible && allowController) {
            controllerVisibilityListener?.onShowController()
            controller.show()
            updateDuration()
            if (isPlaying == true) {
                showPauseButton()
            } else {
                showPlayButton()
            }
        }
    }

    private fun showPauseButton() {
        playButton.visibility = View.GONE
        pauseButton.visibility = View.VISIBLE
    }

    private fun showPlayButton() {
        pauseButton.visibility = View.GONE
        playButton.visibility = View.VISIBLE
    }

    // Unlike showController, this hides the controller and notifies the listener every time, even
    // when it is already hidden.
    fun hideController() {
        controller.hide()
        controllerVisibilityListener?.onHideController()
    }

    // Muting shows the controller so the mute button stays reachable. Unmuting hides the mute
    // button at once if the controller is not showing. Both paths reset the auto-hide timeout and
    // set the icon and the content description. The reserve-space button gets the same icon so
    // that its footprint matches the mute button.
    fun setMute(shouldBeMuted: Boolean) {
        isMuted = shouldBeMuted
        val srcId = if (shouldBeMuted) {
            setVolume(0f)
            setTimeoutMs(defaultTimeout)
            showController()
            R.drawable.ic_volume_off_white_24dp to R.string.cd_unmute_audio
        } else {
            setVolume(1f)
            setTimeoutMs(defaultTimeout)
            if (!controller.isShown) {
                muteButton.visibility = View.GONE
            }
            R.drawable.ic_volume_up_white_24dp to R.string.cd_mute_audio
        }
        muteButton.apply {
            setImageResource(srcId.first)
            contentDescription = resources.getString(srcId.second)
        }
        muteButtonReserveSpace.setImageResource(srcId.first)
    }

    fun toggleMute() {
        setMute(!isMuted)
    }

    // The volume is always 0 or 1 here. With no player attached, nothing changes the volume and
    // only isMuted records the request.
    private fun setVolume(volume: Float) {
        player?.volume = volume
    }

    // Returns early when the configuration is unchanged, so passing a different shareable value
    // alone has no effect.
    fun setViewConfiguration(configuration: Configuration, shareable: Boolean = false) {
        if (configuration == currentConfiguration) {
            Timber.d("View already configured for ${configuration.name}. Ignoring call.")
            return
        }

        when (configuration) {
            Configuration.LIVE -> {
                // Inline LIVE uses half of the padding measured at init. The fullscreen variants
                // use the full values, and the inline VOD and AD layouts drop the padding
                // entirely.
                bottomContainer.setPadding(0, topInfoGroupTopPadding / 2, 0, topInfoGroupPadding / 2)
                muteButton.setPadding(0, 0, 0, topInfoGroupPadding / 2)
                isSeekShowing = false
                isShareShowing = false

                // Clear out the title
                clearTitle()
                showTopInfo()

                // Hide the next and previous buttons
                hideSkip()

                // Show the 'live' text
                showLive()
            }
            // Unlike LIVE, this configuration leaves the title as it is.
            Configuration.LIVE_FULLSCREEN -> {
                bottomContainer.setPadding(0, topInfoGroupTopPadding, 0, topInfoGroupPadding)
                muteButton.setPadding(0, 0, 0, topInfoGroupPadding)
                isSeekShowing = false
                isShareShowing = false

                // Show the top info layout
                showTopInfo()

                // Hide the next and previous buttons
                hideSkip()

                // Show the 'live' text
                showLive()
            }
            Configuration.VOD -> {
                bottomContainer.setPadding(0, 0, 0, 0)
                muteButton.setPadding(0, 0, 0, 0)
                isSeekShowing = true
                // The share button follows the shareable argument only in the two VOD layouts. The
                // live and ad layouts always hide it.
                isShareShowing = shareable
                hideTopInfo()
                hideSkip()
                hideLive()
            }
            Configuration.VOD_FULLSCREEN -> {
                bottomContainer.setPadding(0, topInfoGroupTopPadding, 0, topInfoGroupPadding)
                muteButton.setPadding(0, 0, 0, topInfoGroupPadding)
                isSeekShowing = true
                isShareShowing = shareable
                showTopInfo()
                showSkip()
                hideLive()
            }
            Configuration.AD -> {
                bottomContainer.setPadding(0, 0, 0, 0)
                muteButton.setPadding(0, 0, 0, 0)
                isSeekShowing = false
                isShareShowing = false
                hideTopInfo()
                hideSkip()
                hideLive()
            }
        }

        // Recorded last. The buffering logic in playerEventListener reads this value to decide
        // whether to hide the controller.
        currentConfiguration = configuration
    }

    fun showLive() {
        liveGroup.visibility = View.VISIBLE
    }

    fun hideLive() {
        liveGroup.visibility = View.GONE
    }

    fun hideCC() {
        ccButton.visibility = View.GONE
    }

    fun showCC() {
        ccButton.visibility = View.VISIBLE
    }

    /**
     * Detaches the current ExoPlayer's listeners and targets from this view
     * @param release whether the detached player should also be released
     */
    fun removePlayer(release: Boolean) {
        // Detaches in this order: controller, surface, internal listeners and caller-added
        // listeners, all before stop, so none of them receive the events that stop produces. The
        // shutter then covers the surface. Without release, the player object is left to the
        // caller. Either way, both the player and the track selector references are cleared.
        controller.player = null
        player?.clearVideoTextureView(videoSurface)
        player?.removeListener(playerEventListener)
        player?.removeListener(videoListener)
        removeAddedListeners()
        player?.stop()
        showShutter()
        if (release) {
            player?.release()
        }
        player = null
        removeTrackSelector()
    }

    // The source is stored even when no player is attached, and in that case nothing else happens.
    // A null source, or one without a media source, shows the error panel. Otherwise the source is
    // linked to the player and prepared. Starting playback hides the still, while holding shows
    // the still with a tap-to-play listener and dispatches pause.
    fun prepare(sourceObject: ExoUtils.MediaSourceObject?, playWhenReady: Boolean = true) {
        mediaSourceObject = sourceObject
        val player = player ?: return
        if (sourceObject == null || sourceObject.mediaSource == null) {
            showError()
        } else {
            hideError()
            player.playWhenReady = playWhenReady
            sourceObject.setPlayer(player)
            player.prepare(sourceObject.mediaSource!!)
            if (playWhenReady) {
                setStillVisibility(View.GONE)
                play()
            } else {
                setStillVisibility(View.VISIBLE)
                setStillClickListener(stillClickListener)
                pause()
            }
        }
    }

    fun removeTrackSelector() {
        trackSelector = null
    }

    /**
     * clears out previous ExoPlayer's Listeners and Targets from the
     * [[listenerList]], then attaches the new passed in
     * @param player
     * @param trackSelect
     */
    fun setPlayer(player: ExoPlayer, trackSelect: DefaultTrackSelector) {
        // Attaching over an existing player releases that player first, so a player previously
        // given to this view cannot be reused afterwards.
        if (this.player != null) {
            Timber.i("VideoPlayerView about to release previously attached player")
            removePlayer(true)
        }
        trackSelector = trackSelect
        this.player = player
        this.player?.addListener(playerEventListener)
        this.player?.addListener(videoListener)
        this.player?.setVideoTextureView(videoSurface)
        // The controller gets the player after the listeners are added, and its timeout is reset.
        // The controller is hidden when the player will autoplay and shown when the player is
        // waiting.
        controller.setPlayer(this.player)
        setTimeoutMs(defaultTimeout)
        if (player.playWhenReady) {
            hideController()
        } else {
            showController()
        }
    }

    // Reports the player's play intent, not whether frames are advancing. It is null when no
    // player is attached.
    val isPlaying: Boolean?
        get() = this.player?.playWhenReady

    // Sets the still to INVISIBLE, which keeps its space, then dispatches play and shows the pause
    // button without waiting for the player.
    fun play() {
        Timber.i("player play called $player")
        setStillVisibility(View.INVISIBLE)
        play(controller)
        showPauseButton()
    }

    fun pause() {
        Timber.i("player pause called $player")
        pause(controller)
        showPlayButton()
    }

    // Unlike play and pause, this leaves the play and pause buttons unchanged.
    fun playPause() {
        Timber.i("player playPause called $player")
        playPause(controller)
    }

    // A listener added while no player is attached is only recorded. It is not registered on a
    // player passed to setPlayer later.
    fun addListener(listener: Player.Listener) {
        player?.addListener(listener)
        listenerList.add(listener)
    }

    fun removeListener(listener: Player.Listener) {
        player?.removeListener(listener)
        listenerList.remove(listener)
    }

    // Detaches every recorded listener from the current player and then empties the list.
    fun removeAddedListeners() {
        for (listener in listenerList) {
            player?.removeListener(listener)
        }
        listenerList.clear()
    }

    // Hidden on the first rendered frame and shown again by removePlayer.
    fun hideShutter() {
        shutter.visibility = View.GONE
    }

    fun showShutter() {
        shutter.visibility = View.VISIBLE
    }

    /**
     * Used to control if the player can move to the previous or next video or not
     * and swaps the button icon to reflect that state
     */
    fun enablePrev() {
        canPrevious = true
        prevButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_skip_previous_white))
    }

    fun disablePrev() {
        canPrevious = false
        prevButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_skip_previous_grey))
    }

    fun enableNext() {
        canNext = true
        nextButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_skip_next_white))
    }

    fun disableNext() {
        canNext = false
        nextButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_skip_next_grey))
    }

    // Changes visibility only. canPrevious and canNext are left as they are.
    fun hideSkip() {
        prevButton.visibility = View.GONE
        nextButton.visibility = View.GONE
    }

    fun showSkip() {
        prevButton.visibility = View.VISIBLE
        nextButton.visibility = View.VISIBLE
    }

    // A single Runnable instance, so each postDelayed call reposts the same action.
    private val updateDurationAction = Runnable { updateDuration() }
    private fun updateDuration() {
        // stop updating if not actually visible
        if (controller.visibility != View.VISIBLE) return
        durationView.text = remainingTime()
        // Reschedules itself every 1000 ms for as long as the controller stays VISIBLE.
        durationView.postDelayed(updateDurationAction, 1000) // tries again in a second
    }

    // Remaining time is duration minus position, clamped at 0, and an unknown duration counts as
    // 0. For example, a duration of 90000 ms at position 30000 ms gives 60000 ms, which is shown
    // as 1:00.
    private fun remainingTime(): String {
        val position: Long = player?.currentPosition ?: 0
        val duration: Long = maxOf(0L, (player?.duration?.takeIf { it != C.TIME_UNSET } ?: 0) - position)
        val mFormatBuilder = StringBuilder()
        val mFormatter = Formatter(mFormatBuilder, Locale.getDefault())
        return Util.getStringForTime(mFormatBuilder, mFormatter, duration)
    }

    /**
     * This is how the exoplayer control container calls back
     * to this activity to cause triggers outside of the view
     * @param controlClickListener Listener to handle clicks, should be of type OnControlClick
     */
    fun setControlClickListener(controlClickListener: OnControlClick?) {
        // Each click reads controlListener at click time rather than the captured argument.
        // Previous and next clicks are dropped while their flags are false. The mute button only
        // reports the click, so the listener decides whether to call toggleMute. Passing null
        // removes all five handlers.
        controlListener = controlClickListener
        if (controlClickListener != null) {
            shareButton.setOnClickListener {
                controlListener
                    ?.onControlClick(OnControlClick.Control.SHARE)
            }
            prevButton.setOnClickListener {
                if (canPrevious) {
                    controlListener
                        ?.onControlClick(OnControlClick.Control.PREVIOUS)
                }
            }
            nextButton.setOnClickListener {
                if (canNext) {
                    controlListener
                        ?.onControlClick(OnControlClick.Control.NEXT)
                }
            }
            exitButton.setOnClickListener {
                controlListener
                    ?.onControlClick(OnControlClick.Control.EXIT_FULLSCREEN)
            }
            muteButton.setOnClickListener {
                controlListener
                    ?.onControlClick(OnControlClick.Control.MUTE)
            }
        } else {
            shareButton.setOnClickListener(null)
            prevButton.setOnClickListener(null)
            nextButton.setOnClickListener(null)
            exitButton.setOnClickListener(null)
            muteButton.setOnClickListener(null)
        }
    }

    /**
     * set click listener for a the still image view
     * @param onClickListener OnClickListener which is passed on to 2 imageviews in the xml of this view (still image and it's play icon)
     */
    fun setStillClickListener(onClickListener: OnClickListener?) {
        stillImageView.setOnClickListener(onClickListener)
        stillPlayIcon.setOnClickListener(onClickListener)
    }

    // onVideoSizeChanged overrides this ratio once the player reports a size.
    fun setRatio(ratio: Float) {
        aspectRatioFrame.setAspectRatio(ratio)
    }

    fun setTitle(title: String) {
        titleView.text = title
    }

    fun clearTitle() {
        titleView.text = ""
    }

    fun setExitDrawable(drawable: Drawable) {
        exitButton.setImageDrawable(drawable)
    }

    fun hideExitDrawable() {
        exitButton.visibility = View.GONE
    }

    fun showExitDrawable() {
        exitButton.visibility = View.VISIBLE
    }

    fun hideTopInfo() {
        topInfoGroup.visibility = View.GONE
    }

    fun showTopInfo() {
        topInfoGroup.visibility = View.VISIBLE
    }

    fun setSpinnerColor(filter: ColorFilter) {
        spinner.indeterminateDrawable.colorFilter = filter
    }

    fun showSpinner() {
        spinner.visibility = View.VISIBLE
    }

    fun hideSpinner() {
        spinner.visibility = View.GONE
    }

    // The play/pause frame goes INVISIBLE rather than GONE, so it keeps its space in the controls.
    // The controller is shown only if the first frame has already rendered.
    fun showError() {
        errorLayout.visibility = View.VISIBLE
        pausePlayFrame.visibility = View.INVISIBLE
        showController()
    }

    fun hideError() {
        errorLayout.visibility = View.GONE
        pausePlayFrame.visibility = View.VISIBLE
    }

    fun setStillImage(drawable: Drawable) {
        stillImageView.setImageDrawable(drawable)
    }

    // The string is parsed as a Uri and loaded by Picasso with a placeholder. The still is made
    // visible right away, before the image arrives, provided the view already holds a drawable.
    fun setStillImage(stillImage: String?) {
        // Fall back to the default still when no image is given
        val url = stillImage ?: context.getString(R.string.default_video_still)
        Picasso.get().load(Uri.parse(url))
            .placeholder(ContextCompat.getDrawable(context, R.drawable.image_placeholder)!!)
            .into(stillImageView)
        setStillVisibility(View.VISIBLE)
    }

    fun clearStillImage() {
        // Sets a black drawable rather than null, so setStillVisibility still treats the still as
        // present.
        stillImageView.setImageDrawable(ColorDrawable(Color.BLACK))
    }

    // Bound to the caption button in init.
    private fun toggleCC() {
        if (ccOn) {
            disableCC()
        } else {
            enableCC()
        }
    }

    private fun clearCC() {
        trackSelector?.let {
            ccOn = !ExoUtils.enableTextTrack(it, ccIndex, false)
        }
    }

    // Clears the caption track first, then enables the track at ccIndex. The white icon is set and
    // ccOn takes the helper's result only when a selector exists.
    private fun enableCC() {
        clearCC()
        trackSelector?.let {
            ccOn = ExoUtils.enableTextTrack(it, ccIndex, true)
            ccButton.setImageResource(R.drawable.ic_closed_caption_white)
        }
    }

    // Sets the grey icon and ccOn false even when no selector is attached.
    private fun disableCC() {
        clearCC()
        ccButton.setImageResource(R.drawable.ic_closed_caption_grey)
        ccOn = false
    }

    // Notified only from showController and hideController.
    interface ControllerVisibilityListener {
        fun onShowController()
        fun onHideController()
    }

    // Receives the clicks that setControlClickListener forwards from the control buttons.
    interface OnControlClick {
        enum class Control { PREVIOUS, NEXT, SHARE, EXIT_FULLSCREEN, MUTE }

        fun onControlClick(control: Control)
    }

    fun setControlDispatcher(controlDispatcher: ForwardingPlayer?) {
        // Intentionally does nothing.
    }

    // Detaches the player, releases and forgets the stored media source, and removes the still and
    // control click listeners.
    fun destroy(release: Boolean) {
        removePlayer(release)
        mediaSourceObject?.release()
        mediaSourceObject = null
        setStillClickListener(null)
        setControlClickListener(null)
    }

    // Chosen with setViewConfiguration. VOD and VOD_FULLSCREEN also hide the controller while
    // buffering.
    enum class Configuration {
        LIVE, LIVE_FULLSCREEN, VOD, VOD_FULLSCREEN, AD
    }

    init {
        // The layout is inflated into this view first because every lookup below depends on it. A
        // missing id or a wrong view type throws from findTypedView.
        LayoutInflater.from(context).inflate(R.layout.video_player_layout, this, true)
        constraintLayout = findTypedView(R.id.constraint_container)
        // Allows the user for tap anywhere to bring up the player controls
        // The listeners upon the individual buttons will prevent bubbling up to
        // this level if they are pressed
        constraintLayout.setOnClickListener { showController() }
        // Before any video size is known, the frame takes the screen's width-to-height ratio and
        // zooms to fill it. For example, a 1080x2340 portrait screen gives about 0.46.
        aspectRatioFrame = findTypedView<AspectRatioFrameLayout>(R.id.video_frame).apply {
            // set an aspect ratio for the video frame before it gets it's own
            val displayMetrics = context.getSystemService(Context.WINDOW_SERVICE).let {
                val dm = DisplayMetrics()
                (it as WindowManager).defaultDisplay.getMetrics(dm)
                dm
            }
            setAspectRatio(displayMetrics.widthPixels.toFloat() / displayMetrics.heightPixels.toFloat())
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        }
        shutter = findTypedView(R.id.shutter)
        videoSurface = findTypedView(R.id.video_surface)
        // Subtitles follow the user's system caption style and text size.
        subtitleView = findTypedView<SubtitleView>(R.id.subtitle_view).apply {
            setUserDefaultStyle()
            setUserDefaultTextSize()
        }

        // The reserve-space button holds the mute button's slot without being seen. When the live
        // group is GONE, the mute button is always hidden. Otherwise it is shown while muted or
        // while the controller is visible, and follows the controller's visibility in other cases.
        controller = findTypedView<PlayerControlView>(R.id.playback_controller).apply {
            // Reacts to the player controls being shown or hidden
            addVisibilityListener { visibility ->
                // Every time we change visibility and it's NOT forced, hide the mute button and
                // keep showing the reserved space for the mute button.

                muteButtonReserveSpace.visibility = View.INVISIBLE
                if (liveGroup.visibility == View.GONE) {
                    muteButton.visibility = View.GONE
                } else {
                    if (isMuted || visibility == View.VISIBLE) {
                        // If we're forced to show the mute button, then show it.  Also handle when
                        // the user has clicked mute but not unmute.
                        muteButton.visibility = View.VISIBLE
                    } else {
                        muteButton.visibility = visibility
                    }
                }
            }
        }
        prevButton = controller.findTypedView(R.id.previous)
        // Looked up without the type check used for the other views.
        pausePlayFrame = controller.findViewById(R.id.pause_play_frame)
        // Replay seeks to the start before hidePlayAgain dispatches play.
        playAgainButton = controller.findTypedView<ImageButton>(R.id.play_again).apply {
            setOnClickListener {
                player?.seekTo(0)
                hidePlayAgain()
            }
        }
        countdownView = controller.findTypedView(R.id.next_countdown)
        nextButton = controller.findTypedView(R.id.next)
        bottomContainer = controller.findTypedView(R.id.control_container)
        // Read before any configuration changes the container's padding, so these keep the
        // layout's original values.
        topInfoGroupPadding = bottomContainer.paddingBottom
        topInfoGroupTopPadding = bottomContainer.paddingTop
        durationView = controller.findTypedView(R.id.duration)
        ccButton = controller.findTypedView<ImageButton>(R.id.closed_caption).apply {
            // Toggle closed captions when button is clicked
            setOnClickListener { toggleCC() }
        }
        exitButton = controller.findTypedView(net.nativo.sdk.R.id.exit_fullscreen)
        shareButton = controller.findTypedView(net.nativo.sdk.R.id.share)
        topInfoGroup = controller.findTypedView(R.id.top_info_group)
        titleView = controller.findTypedView(coil.base.R.id.title)
        seekGroup = controller.findTypedView(R.id.seek_group)
        liveGroup = controller.findTypedView(R.id.live_group)
        muteButtonReserveSpace = controller.findTypedView(R.id.mute_button_reserve_space)
        // The mute button, spinner, error views and still views sit outside the controller, so
        // they are looked up on this view instead.
        muteButton = findTypedView(R.id.mute_button)
        spinner = findTypedView(R.id.progress_spinner)
        errorLayout = findTypedView(R.id.error_frame)
        errorGifSurface = findTypedView(R.id.error_gif_surface)
        // Both still views start GONE until an image is set.
        stillImageView = findTypedView<ImageView>(R.id.still_image).apply {
            visibility = View.GONE
        }
        stillPlayIcon = findTypedView<ImageView>(R.id.still_play_icon).apply {
            visibility = View.GONE
        }
        // The play and pause buttons call the controller's player directly, rather than
        // dispatching media keys, and swap the buttons immediately.
        playButton = controller.findTypedView<ImageButton>(R.id.exo_play).apply {
            setOnClickListener {
                controller.player?.play()
                showPauseButton()
            }
        }
        pauseButton = controller.findTypedView<ImageButton>(R.id.exo_pause).apply {
            setOnClickListener {
                controller.player?.pause()
                showPlayButton()
            }
        }
        // The overlay's index among the container's children is passed, along with the view ids
        // and the container, to ExoUtils.AdViewBits.
        val adOverlay = findTypedView<FrameLayout>(R.id.ad_overlay)
        val adOverlayIndex = constraintLayout.indexOfChild(findTypedView<View>(R.id.ad_overlay))
        adViewBits = ExoUtils.AdViewBits(adOverlay, R.id.ad_overlay, constraintLayout, R.id.video_frame, adOverlayIndex, constraintLayout)
    }

}
