/*
 * Shows a shared video player full screen: a PlayerContainer passed to setPlayer is bound to this
 * fragment's video frame, controller and subtitle views, and is unbound again when it is swapped
 * out or the view is destroyed. Player callbacks drive the loading spinner, the error overlay, the
 * play-again button and a three-step countdown that asks the hosting PlayerActivity for the next
 * item. The host sets the previous and next buttons through the enable, disable and remove
 * methods. Title, share data and fixed size are read only when a container is bound, so set them
 * before setPlayer; setTAG must run before the exit button is tapped.
 */
package com.obdaro.android.ui.video.fragment

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.util.Util
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerControlView
import androidx.media3.ui.SubtitleView

import com.obdaro.android.mln.application.AdEnabledActivity
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.navigation.MlnUriIntents
import com.obdaro.android.ui.video.ExoUtils
import com.obdaro.android.ui.video.interfaces.PlayerActivity
import com.obdaro.android.ui.video.view.PlayerContainer
import com.obdaro.mlndata.content.impl.Shareable
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import com.newssynergy.farm.R

import java.util.Formatter
import java.util.Locale

import pl.droidsonroids.gif.GifImageView

class FullscreenVideoFragment : Fragment() {

  /**
   * Set on the first STATE_ENDED callback so that repeated ENDED callbacks do not restart the
   * play-again button and countdown; while true, configureControllerForAds keeps the pause/play
   * frame gone.
   */
  private var ended: Boolean = false
  private val videoListener: Player.Listener = object : Player.Listener {
    override fun onVideoSizeChanged(videoSize: VideoSize) {
      super.onVideoSizeChanged(videoSize)

      // Width is scaled by the pixel aspect ratio, so 1920x1080 with square pixels gives about
      // 1.78; a zero height falls back to 1 to avoid dividing by zero.
      val ratio =
        if (videoSize.height == 0) 1f else videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
      videoFrame.setAspectRatio(ratio)
    }

    override fun onRenderedFirstFrame() {
    }
  }
  private lateinit var videoFrame: AspectRatioFrameLayout
  private lateinit var controller: PlayerControlView
  private lateinit var previousButton: ImageButton
  private lateinit var nextButton: ImageButton
  private lateinit var pauseButton: ImageButton
  private lateinit var playButton: ImageButton
  private lateinit var playAgainButton: ImageButton
  private lateinit var durationView: TextView
  private lateinit var countdownView: TextView
  private lateinit var ccButton: ImageButton
  private lateinit var spinner: ProgressBar
  private lateinit var errorGroup: Group
  private lateinit var errorSurface: GifImageView
  private lateinit var subtitleView: SubtitleView
  private lateinit var titleView: TextView
  private lateinit var shareButton: ImageButton
  private lateinit var exitButton: ImageButton
  private lateinit var pausePlayFrame: FrameLayout
  private lateinit var bottomInfoGroup: Group
  /**
   * Held as nullable, and configureControllerForAds reaches it only through a safe call.
   */
  private var topInfoGroup: Group? = null
  private var title: String? = null
  /**
   * Lateinit, so getTAG and the exit button throw if setTAG was never called.
   */
  private lateinit var TAG: String
  private var shareData: Shareable.Share? = null
  /**
   * A value of -1 means no fixed size; setPlayerInternal applies the size only when both values
   * are above zero.
   */
  private var videoWidth = -1
  private var videoHeight = -1
  private lateinit var adOverlayContainer: ConstraintLayout
  private var adViewBits: ExoUtils.AdViewBits? = null

  /**
   * The can flags decide whether a tap or the countdown reaches the host; the has flags decide
   * whether configureControllerForAds may make the button visible. A disabled button keeps has
   * true and can false, so it stays visible with a grey icon but does nothing.
   */
  private var canPrevious = true
  private var hasPrevious = true
  private var canNext = true
  private var hasNext = true

  private val defaultCountdown = 3
  /**
   * Countdown steps left. A value of -1 means the countdown was cancelled by a state other than
   * ENDED, so a pending tick only clears the text.
   */
  private var count = defaultCountdown

  private var playerContainer: PlayerContainer? = null

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View {
    (activity as? AppCompatActivity)?.supportActionBar?.hide()
    (activity as? AdEnabledActivity)?.setAdsEnabled(false)

    // The layout is chosen from the orientation at the time the view is created.
    val root = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      inflater.inflate(R.layout.fragment_video_landscape, container, false)
    } else {
      inflater.inflate(R.layout.fragment_video_portrait, container, false)
    }

    videoFrame = root.findViewById(R.id.video_frame)
    spinner = root.findViewById<ProgressBar>(R.id.loading_spinner).also {
      it.indeterminateDrawable.setColorFilter(
        AppStateManager.appThemeTinter.tintFilter()
      )
    }

    videoFrame.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT

    errorGroup = root.findViewById<Group>(R.id.error_group)
    errorSurface = root.findViewById<GifImageView>(R.id.error_gif_surface)
    titleView = root.findViewById<TextView>(R.id.title)
    subtitleView = root.findViewById<SubtitleView>(R.id.subtitle_view).also {
      it.setUserDefaultStyle()
      it.setUserDefaultTextSize()
    }

    controller = root.findViewById(R.id.controller)
    topInfoGroup = controller.findViewById<Group>(R.id.top_info_group)
    bottomInfoGroup = controller.findViewById<Group>(R.id.bottom_info_group)
    // If ad view bits were set before the view existed, they are moved into this container here,
    // using the controller's child index as the position.
    adOverlayContainer = root.findViewById<ConstraintLayout>(R.id.constraint_container).also {
      reparentAdOverlay(it, controller)
    }

    countdownView = controller.findViewById(R.id.next_countdown)
    pausePlayFrame = controller.findViewById(R.id.pause_play_frame)
    playButton = controller.findViewById<ImageButton>(R.id.exo_play).also {
      it.setOnClickListener {
        controller.player?.play()
      }
    }
    pauseButton = controller.findViewById<ImageButton>(R.id.exo_pause).also {
      it.setOnClickListener {
        controller.player?.pause()
      }
    }
    // Seeking back to 0 moves the player out of ENDED, and the listener's else branch then resets
    // ended and count.
    playAgainButton = controller.findViewById<ImageButton>(R.id.play_again).also {
      it.setOnClickListener {
        playerContainer?.player?.seekTo(0)
        hidePlayAgain()
      }
    }
    durationView = controller.findViewById<TextView>(R.id.duration)
    ccButton = controller.findViewById<ImageButton>(R.id.closed_caption)
    previousButton = controller.findViewById<ImageButton>(R.id.previous).also {
      it.setOnClickListener { previous() }
    }
    nextButton = controller.findViewById<ImageButton>(R.id.next).also {
      it.setOnClickListener { next() }
    }

    // Hidden when no share data exists yet; setPlayerInternal checks the data again whenever a
    // container is bound.
    shareButton = root.findViewById<ImageButton>(R.id.share).also {
      if (shareData == null) {
        it.visibility = View.GONE
      }
    }

    exitButton = root.findViewById<ImageButton>(R.id.exit_fullscreen)
    // With no container stored yet the error overlay is shown; a later setPlayer hides it before
    // binding.
    playerContainer?.also { setPlayerInternal(it) } ?: run {
      showError()
    }

    return root
  }

  override fun onDestroyView() {
    (activity as AppCompatActivity).supportActionBar?.show()
    (activity as? AdEnabledActivity)?.setAdsEnabled(true)
    // Listeners are detached from the container before the views go away, so later callbacks
    // cannot reach this fragment's views.
    removePlayerContainer()
    controller.player = null
    subtitleView.setCues(null)
    if (errorGroup.visibility == View.VISIBLE) {
      hideError()
    }
    ccButton.setOnClickListener(null)
    exitButton.setOnClickListener(null)
    shareButton.setOnClickListener(null)
    super.onDestroyView()
  }

  override fun onDetach() {
    // Stops a pending countdown tick from calling next() through an activity cast after detach;
    // nextCountdown then returns early once activity is null.
    canNext = false
    super.onDetach()
  }

  /**
   * Reused by Util.getStringForTime to format the remaining time without building a new string
   * each second.
   */
  private val formatBuilder = StringBuilder()
  private val formatter = Formatter(formatBuilder, Locale.getDefault())

  /**
   * Unset or unknown durations count as 0, and the result is clamped at 0. For example, duration
   * 90000 ms and position 30000 ms gives 60000 ms, shown as "1:00".
   */
  private fun remainingTime(): String {
    val position = playerContainer?.player?.currentPosition ?: 0L
    val duration = playerContainer?.player?.duration?.takeIf { it != C.TIME_UNSET } ?: 0L
    return Util.getStringForTime(formatBuilder, formatter, maxOf(0L, duration - position))
  }

  private fun showSpinner() {
    spinner.visibility = View.VISIBLE
  }

  private fun hideSpinner() {
    spinner.visibility = View.GONE
  }

  /**
   * Showing the controls also refreshes the ad-dependent visibility, restarts the duration ticker
   * and picks the play or pause button from the container's playing state.
   */
  private fun showController(shouldShow: Boolean) {
    if (!shouldShow) {
      controller.hide()
    } else {
      configureControllerForAds(playerContainer?.player?.isPlayingAd == true)
      controller.show()

      updateDuration()

      if (playerContainer?.playing() == true) {
        showPauseButton()
      } else {
        showPlayButton()
      }
    }
  }

  private fun showError() {
    // This guard keeps repeated errors from reloading the image and listener.
    if (errorGroup.visibility == View.VISIBLE) return

    errorSurface.setImageResource(R.drawable.video_error_bg)
    errorGroup.visibility = View.VISIBLE
    // The texture is hidden so the error image is not covered by the last video frame.
    playerContainer?.textureView?.visibility = View.INVISIBLE
    errorGroup.setOnClickListener {
      showController(true)
    }
  }

  private fun hideError() {
    errorSurface.visibility = View.GONE
    errorGroup.visibility = View.GONE
    playerContainer?.textureView?.visibility = View.VISIBLE
    errorGroup.setOnClickListener(null)
  }

  private fun showPlayAgain() {
    playAgainButton.visibility = View.VISIBLE
    pausePlayFrame.visibility = View.GONE
    // A timeout of 0 keeps PlayerControlView from hiding itself, so the replay choice stays on
    // screen.
    controller.showTimeoutMs = 0
    showController(true)
  }

  private fun hidePlayAgain() {
    // The pause/play frame is made visible again by configureControllerForAds on the next
    // showController call.
    pausePlayFrame.visibility = View.INVISIBLE
    playAgainButton.visibility = View.INVISIBLE
    countdownView.text = ""
  }

  private val updateDurationAction: Runnable = Runnable { this.updateDuration() }
  private val updateCountdownAction: Runnable = Runnable { this.nextCountdown() }

  /**
   * Reschedules itself every second while the controller is visible and stops once it is hidden;
   * showController starts it again.
   */
  private fun updateDuration() {
    if (controller.visibility != View.VISIBLE) {
      return
    }

    durationView.text = remainingTime()

    durationView.postDelayed(updateDurationAction, 1000)
  }

  private fun nextCountdown() {
    // When no next item is allowed, the countdown shows the end-of-playlist text only if a greyed
    // next button is on screen, and resets count for a later end.
    if (!canNext) {
      if (activity == null) return
      if (nextButton.visibility == View.VISIBLE) {
        countdownView.text = this.getString(R.string.end_of_playlist)
      } else {
        countdownView.text = ""
      }
      count = defaultCountdown
      return
    }
    // Trace from the ENDED reset to 3: it shows 3, 2 and 1, one second apart, and the fourth tick
    // sees 0 and calls next(). A negative count means the countdown was cancelled, so the tick
    // only clears the text.
    if (count <= 0) {
      if (count == 0) {
        next()
      }
      countdownView.text = ""
    } else {
      if (activity == null) return
      countdownView.text =
        this.getString(R.string.next_video_msg) + " " + count + this.getString(R.string.ellipses)
      count--
      countdownView.postDelayed(updateCountdownAction, 1000)
    }
  }

  /**
   * Detaches the controller and both listeners from the old container and forgets it, then clears
   * the views that were bound to it.
   */
  private fun removePlayerContainer() {
    playerContainer?.let {
      it.setController(null, null)
      it.removeListener(listener)
      it.player?.removeListener(videoListener)
      it.textureView?.setOnClickListener(null)
      playerContainer = null
    }

    controller.player = null
    subtitleView.setCues(null)

    if (errorGroup.visibility == View.VISIBLE) {
      hideError()
    }

    ccButton.setOnClickListener(null)
    exitButton.setOnClickListener(null)
    shareButton.setOnClickListener(null)
  }

  /**
   * Binding order matters: listeners first, then the optional fixed size, the texture reparenting
   * and the controller hookup, and finally the error or controller state taken from the container.
   */
  private fun setPlayerInternal(container: PlayerContainer) {
    playerContainer = container

    playerContainer?.player?.addListener(videoListener)
    playerContainer?.addListener(listener)
    titleView.bindOrHide(title) { text = title }
    if (videoHeight > 0 && videoWidth > 0) {
      val params = videoFrame.getLayoutParams()
      params.height = videoHeight
      params.width = videoWidth
      videoFrame.setLayoutParams(params)
      videoFrame.layoutParams = videoFrame.layoutParams?.apply {
        height = videoHeight
        width = videoWidth
      }
      // A fixed size was requested, so video size changes no longer drive the aspect ratio
      playerContainer!!.player!!.removeListener(videoListener)
    }
    // Moves the container's texture view into this fragment's video frame.
    playerContainer?.setTextureParent(videoFrame)

    playerContainer?.setController(controller, adTappedListener)
    controller.player = playerContainer?.player
    // The errored flag lives on the container, so an error seen in one binding is shown again when
    // the container is bound somewhere else.
    if (playerContainer?.errored == true) {
      showError()
    } else {
      // A playing container starts with the controls hidden; a paused one shows them.
      if (playerContainer?.playing() == true) {
        showController(false)
      } else {
        showController(true)
      }
    }
    container.textureView.setOnClickListener {
      showController(
        true
      )
    }

    if (shareData == null) {
      shareButton.visibility = View.GONE
    } else {
      shareButton.visibility = View.VISIBLE
      shareButton.setOnClickListener { share(shareData!!) }
    }

    configureCCButtons()

    exitButton.setOnClickListener { this.returnToStream() }
  }

  /**
   * Hands TAG to the host so it can identify this fragment when leaving full screen.
   */
  private fun returnToStream() {
    (this.activity as PlayerActivity).returnToStream(TAG)
  }

  /**
   * The spinner shown here stays until the next player state other than buffering hides it.
   */
  private fun previous() {
    if (canPrevious) {
      (this.activity as PlayerActivity).previous()
      showSpinner()
    }
  }

  private fun next() {
    if (canNext) {
      (this.activity as PlayerActivity).next()
      showSpinner()
    }
  }

  /**
   * The icon is set to white here only when captions are on; otherwise the button keeps its
   * current icon until it is tapped.
   */
  private fun configureCCButtons() {
    if (playerContainer?.ccOn == true) ccButton.setImageResource(R.drawable.ic_closed_caption_white)

    // Captions are offered only when ccIndex is 0 or above. Otherwise the button is hidden.
    if ((playerContainer?.ccIndex ?: -1) >= 0) {
      ccButton.visibility = View.VISIBLE
      ccButton.setOnClickListener {
        playerContainer?.toggleCC()

        if (playerContainer?.ccOn == true) {
          ccButton.setImageResource(R.drawable.ic_closed_caption_white)
        } else {
          ccButton.setImageResource(R.drawable.ic_closed_caption_grey)
        }
      }
    } else {
      ccButton.visibility = View.GONE
    }
  }

  /**
   * While an ad plays, the info groups, previous/next and pause/play controls are hidden; a button
   * whose has flag is false is never made visible here, and the pause/play frame stays gone after
   * the video ends.
   */
  private fun configureControllerForAds(isPlayingAd: Boolean) {
    val modValue = if (isPlayingAd) View.GONE else View.VISIBLE
    topInfoGroup?.visibility = modValue
    bottomInfoGroup.visibility = modValue
    if (hasPrevious)
      previousButton.visibility = modValue
    if (hasNext)
      nextButton.visibility = modValue
    pausePlayFrame.visibility = if (ended) View.GONE else modValue
    configureCCButtons()
  }

  private fun showPauseButton() {
    playButton.visibility = View.GONE
    pauseButton.visibility = View.VISIBLE
  }

  private fun showPlayButton() {
    pauseButton.visibility = View.GONE
    playButton.visibility = View.VISIBLE
  }

  /**
   * Like the other enable, disable and remove methods, this needs an attached fragment with its
   * views created: requireContext throws otherwise, and the buttons are lateinit.
   */
  fun enablePrev() {
    canPrevious = true
    hasPrevious = true
    previousButton.setImageDrawable(
      ContextCompat.getDrawable(
        requireContext(),
        R.drawable.ic_skip_previous_white
      )
    )
    previousButton.visibility = View.VISIBLE
  }

  fun disablePrev() {
    canPrevious = false
    hasPrevious = true
    previousButton.setImageDrawable(
      ContextCompat.getDrawable(
        requireContext(),
        R.drawable.ic_skip_previous_grey
      )
    )
    previousButton.visibility = View.VISIBLE
  }

  fun removePrev() {
    canPrevious = false
    hasPrevious = false
    previousButton.visibility = View.GONE
  }

  fun enableNext() {
    canNext = true
    hasNext = true
    nextButton.setImageDrawable(
      ContextCompat.getDrawable(
        requireContext(),
        R.drawable.ic_skip_next_white
      )
    )
    nextButton.visibility = View.VISIBLE
  }

  fun disableNext() {
    canNext = false
    hasNext = true
    nextButton.setImageDrawable(
      ContextCompat.getDrawable(
        requireContext(),
        R.drawable.ic_skip_next_grey
      )
    )
    nextButton.visibility = View.VISIBLE
  }

  fun removeNext() {
    canNext = false
    hasNext = false
    nextButton.visibility = View.GONE
  }

  fun setPlayer(playerContainer: PlayerContainer) {
    // Before onCreateView the views do not exist yet, so the container is only stored here;
    // onCreateView binds it through setPlayerInternal. Once a container is held and the views
    // exist, a swap unbinds the old one first and then binds the new one at once.
    if (this.playerContainer == null) {
      // Audio is enabled only when no container was held before; a swap does not call enableAudio.
      playerContainer.enableAudio()
      this.playerContainer = playerContainer
      if (view != null) {
        if (errorGroup.visibility == View.VISIBLE) hideError()
        setPlayerInternal(playerContainer)
      }
    } else if (view == null) {
      this.playerContainer = playerContainer
    } else {
      removePlayerContainer()
      setPlayerInternal(playerContainer)
    }
  }

  /**
   * The height comes first in the parameter order; the values are read only when a container is
   * next bound.
   */
  fun setPlayerSize(height: Int, width: Int) {
    videoHeight = height
    videoWidth = width
  }

  fun setTitle(title: String?) {
    this.title = title
  }

  fun setShareData(data: Shareable.Share?) {
    shareData = data
  }

  fun setTAG(tag: String) {
    TAG = tag
  }

  fun getTAG(): String {
    return TAG
  }

  /**
   * Builds the share intent from the given data and starts it from this fragment's context.
   */
  fun share(data: Shareable.Share) {
    val intent =
      MlnUriIntents.shareIntent(requireContext(), data)
    requireContext().startActivity(intent)
  }

  private fun reparentAdOverlay(parent: ConstraintLayout, controller: PlayerControlView) {
    adViewBits?.setNewParent(R.id.video_frame, parent, (parent.indexOfChild(controller)))
  }

  /**
   * Passing the same instance again does nothing; an old instance is sent back to its home parent
   * first. If the views do not exist yet, onCreateView does the reparenting.
   */
  fun setAdViewBits(bits: ExoUtils.AdViewBits) {
    if (bits != this.adViewBits) {
      this.adViewBits?.returnToHomeParent()
      this.adViewBits = bits
      if (::adOverlayContainer.isInitialized && ::controller.isInitialized) {
        reparentAdOverlay(adOverlayContainer, controller)
      }
    }
  }

  fun removeAdViewBits() {
    adViewBits?.returnToHomeParent()
    adViewBits = null
  }

  /**
   * Tapping an ad brings up the controls, and skipping an ad hides them.
   */
  private val adTappedListener: PlayerContainer.OnAdTappedListener = object : PlayerContainer.OnAdTappedListener {
    override fun onAdTapped() {
      showController(true)
    }

    override fun onAdSkipped() {
      showController(false)
    }
  }

  private val listener: Player.Listener = object : Player.Listener {
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
      // The spinner is shown only while buffering, and every other state hides it.
      if (playbackState == Player.STATE_BUFFERING) {
        showSpinner()
      } else {
        hideSpinner()
      }

      if (playbackState == Player.STATE_ENDED) {
        if (!ended) {
          ended = true
          showPlayAgain()
          count = defaultCountdown
          nextCountdown()
        }
        showController(true)
      } else {
        hidePlayAgain()
        ended = false
        count = -1
      }
      // Runs on every state change, so the controls reappear whenever the player state changes.
      showController(true)
    }

    override fun onPlayerError(error: PlaybackException) {
      // Records the error on the container so that a later binding shows the error overlay at
      // once.
      playerContainer?.errored = true
      showError()
    }
  }
}
