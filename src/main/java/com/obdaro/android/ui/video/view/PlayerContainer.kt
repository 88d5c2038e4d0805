/*
 * PlayerContainer wraps one ExoPlayer with its TextureView, track selector and bandwidth meter,
 * and holds flags for errors, audio, captions, video switching, autoplay and attachment. Its own
 * player listener reads and writes those flags, and the public methods do too. Track changes
 * recompute the caption index. Errors schedule a move to the next video after four seconds.
 * Reaching READY clears the switching flag and sets the volume from audioOn. setTextureParent
 * moves the texture view between host layouts, and destroy cancels the timer, detaches everything
 * and releases the player.
 */
package com.obdaro.android.ui.video.view

import android.content.Context
import android.media.AudioManager
import android.view.Gravity
import android.view.TextureView
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.ui.PlayerControlView
import com.obdaro.android.ui.video.ExoUtils
import com.obdaro.android.ui.video.interfaces.PlayerActivity
import com.google.ads.interactivemedia.v3.api.AdEvent
import java.util.Timer
import java.util.TimerTask

/**
 * The context is cast to AppCompatActivity for audio focus calls, and next or previous only do
 * anything when it also implements PlayerActivity.
 */
class PlayerContainer(
    val context: Context,
    val textureView: TextureView,
    val player: ExoPlayer,
    private val trackSelector: DefaultTrackSelector,
    val bandwidthMeter: DefaultBandwidthMeter
) {
    companion object {
        /**
         * Builds the player container with default values
         */
        @JvmStatic
        fun buildContainer(context: Context): PlayerContainer {
            val bandwidthMeter = DefaultBandwidthMeter.Builder(context).build()
            // ExoUtils.buildPlayerBits returns a pair, split here into the player and the track
            // selector the container keeps for caption switching.
            val (player, trackSelector) = ExoUtils.buildPlayerBits(context, bandwidthMeter)
            return PlayerContainer(
                context,
                TextureView(context),
                player,
                trackSelector,
                bandwidthMeter
            )
        }
    }

    /**
     * Set on a player error while attached, and cleared on detach, on next() and when the track
     * list becomes empty.
     */
    var errored = false
    var audioOn = false
    var ccOn = false
    var currentPosition = 0L
    /**
     * Guards next() against firing twice. It is set when the activity is asked to change video and
     * cleared on READY or on a player error.
     */
    var switchingVideo = false
    var autoPlay = false
    var attached = false
    var controller: PlayerControlView? = null
        private set
    private var textureParent: ViewGroup? = null
    private var adTappedListener: OnAdTappedListener? = null
    /**
     * A cancelled java.util.Timer cannot schedule again, so onPlayerError replaces it after
     * cancelNext.
     */
    private var timer = Timer()
    fun cancelNext() {
        timer.cancel()
        timer.purge()
    }

    /**
     * Holds -1 when no caption track was found, and toggleCC ignores calls in that case.
     */
    var ccIndex = -1

    fun viewHolderDetached() {
        this.attached = false
        this.errored = false
    }

    fun viewHolderAttached() {
        this.attached = true
    }

    /**
     * A duckable transient loss halves the volume instead of pausing, and a full gain restores
     * volume 1 and resumes.
     */
    private val audioListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                player.volume = 1f
                player.playWhenReady = true
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                player.playWhenReady = false
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                player.playWhenReady = false
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                player.volume = 0.5f
            }
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT -> {
                player.playWhenReady = true
            }
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK -> {
                player.playWhenReady = true
            }
        }
    }

    private fun disableCC() {
        // ccOn ends false only when ExoUtils reports that disabling succeeded.
        ccOn = !ExoUtils.enableTextTrack(trackSelector, ccIndex, false)
    }

    private fun enableCC() {
        // The disable step runs first, then ccOn takes the result of the enable call.
        disableCC()
        ccOn = ExoUtils.enableTextTrack(trackSelector, ccIndex, true)
    }

    fun previous() {
        val playerActivity: PlayerActivity? = if (context is PlayerActivity) context else null
        if (playerActivity != null) {
            playerActivity.previous()
            switchingVideo = true
        }
    }

    /**
     * May run on the Timer thread. Example: an error clears switchingVideo and 4000 ms later this
     * call passes the guard once, while a second call before READY is ignored.
     */
    fun next() {
        if (autoPlay && !switchingVideo) {
            errored = false
            val playerActivity: PlayerActivity? = if (context is PlayerActivity) context else null
            if (playerActivity != null) {
                playerActivity.next()
                switchingVideo = true
            }
        }
    }


    private val playerEventListener = object : Player.Listener {
        override fun onTracksChanged(tracks: Tracks) {
            super.onTracksChanged(tracks)
            // The index is reset before recomputing, so a stale index from the previous video is
            // never used, and captions the user had on are re-applied to the new tracks.
            ccIndex = -1
            if (tracks.groups.isNotEmpty()) {
                ccIndex = ExoUtils.findClosedCaptionsIndex(player, trackSelector)
                if (ccIndex >= 0 && ccOn) {
                    enableCC()
                }

            } else
                errored = false
        }

        override fun onPlayerError(error: PlaybackException) {
            super.onPlayerError(error)
            // Errors on a detached holder schedule no advance.
            if(attached) {
                errored = true
                // Clearing the flag lets the delayed next() pass its guard.
                switchingVideo = false
                try {
                    cancelNext()
                    timer = Timer()
                    timer.schedule(object : TimerTask() {
                        override fun run() {
                            next()
                        }
                    }, 4000)
                } catch (e: Exception) {
                }
            }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            super.onPlaybackStateChanged(playbackState)
            // The control view hides after 5000 ms idle, set again on every state change.
            controller?.showTimeoutMs = 5000
            if (Player.STATE_READY == playbackState) {
                switchingVideo = false
                // Audio focus is requested on each READY while audio is on, otherwise the player
                // stays muted.
                if (audioOn) {
                    //Request Audio Focus
                    (context as AppCompatActivity).getSystemService(AppCompatActivity.AUDIO_SERVICE).let {
                        it as AudioManager
                        it.requestAudioFocus(
                            audioListener, AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN
                        )
                    }

                    //Turn on audio
                    player.volume = 1f

                } else {
                    player.volume = 0f
                }
            }
        }
    }

    init {
        // The texture view fills its parent and is centered.
        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        params.gravity = Gravity.CENTER
        textureView.elevation = 0f
        textureView.layoutParams = params
        player.setVideoTextureView(textureView)
        // The listener is registered once here and removed in destroy.
        player.addListener(playerEventListener)
    }

    val adEventListener: AdEvent.AdEventListener = AdEvent.AdEventListener { adEvent ->
        when (adEvent.type) {
            AdEvent.AdEventType.LOG -> {
                val properties: Map<*, *> = adEvent.adData
                // An ad log event of type adPlayError reattaches the texture view to the player.
                if (properties.get("type") == "adPlayError") {
                    player.setVideoTextureView(textureView)
                }
            }
            AdEvent.AdEventType.TAPPED -> {
                adTappedListener?.onAdTapped()
            }
            AdEvent.AdEventType.SKIPPED -> {
                adTappedListener?.onAdSkipped()
            }
            else -> {
            }
        }
    }

    fun setController(controller: PlayerControlView?, adTappedListener: OnAdTappedListener?) {
        this.controller = controller
        this.adTappedListener = adTappedListener
    }

    fun addListener(listener: Player.Listener) {
        player.addListener(listener)
    }

    fun removeListener(listener: Player.Listener) {
        player.removeListener(listener)
    }

    /**
     * Calls with the current parent do nothing. Index 0 puts the video beneath the other children,
     * and clearing then setting the view makes the player bind to it again after the move.
     */
    fun setTextureParent(newParent: ViewGroup) {
        if (newParent != textureParent) {
            textureParent?.removeView(textureView)
            newParent.addView(textureView, 0)
            player.setVideoTextureView(null)
            player.setVideoTextureView(textureView)
            textureParent = newParent
        }
    }

    fun toggleCC() {
        if (ccIndex >= 0) {
            if (ccOn) {
                disableCC()
            } else {
                enableCC()
            }
        }
    }

    fun mute() {
        player.volume = 0f
    }

    /**
     * Focus is not requested here, only at the next READY state.
     */
    fun enableAudio() {
        audioOn = true
        player.volume = 1.0f
    }

    fun releaseAudio() {
        (context as AppCompatActivity).getSystemService(AppCompatActivity.AUDIO_SERVICE).let {
            it as AudioManager
            it.abandonAudioFocus(audioListener)
        }
    }

    fun playing(): Boolean {
        // Reports playWhenReady, so it is true while buffering as well as while playing.
        return player.playWhenReady
    }

    fun destroy() {
        // The timer is cancelled first so a pending next() cannot run against a released player.
        cancelNext()
        adTappedListener = null
        controller = null
        releaseAudio()
        player.removeListener(playerEventListener)
        textureParent?.removeView(textureView)
        textureParent = null
        player.clearVideoTextureView(textureView)
        player.release()
    }

    /**
     * Simple interface for handling ad callbacks for the container behavior
     */
    interface OnAdTappedListener {
        /**
         * Called for TAPPED ad events.
         */
        fun onAdTapped()
        /**
         * Called for SKIPPED ad events.
         */
        fun onAdSkipped()
    }
}
