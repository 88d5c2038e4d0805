/*
 * Wraps a SimplePlayer so that playback starts only while Android audio focus is held. play does
 * not start the player; it requests focus, and claimFocus starts the player either when the
 * request is granted at once or later on AUDIOFOCUS_GAIN. focusState records focus as NO_FOCUS,
 * REQUESTED, GRANTED or DUCKING. pause and stop give focus up and tell the listener. Loading,
 * seeking, position and state pass straight through to the wrapped player.
 */
package com.obdaro.android.mln.audio.players

import android.media.AudioManager
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import timber.log.Timber

class AudioFocusPlayer(
    private val audioManager: AudioManager,
    private val player: SimplePlayer,
    listener: OnFocusChangeListener
) : SimplePlayer, AudioManager.OnAudioFocusChangeListener {

    private val listener: OnFocusChangeListener? by WeakRef(listener)

    // Initialize with the first state
    private var focusState = FocusState.NO_FOCUS

    /**
     * The duck level the owner asked for, kept apart from system ducking so claimFocus can restore
     * it.
     */
    private var duckRequested = false

    override fun play() {
        Timber.d("play requested (%s)", focusState)
        requestFocus()
    }

    override fun pause() {
        Timber.d("pause requested (%s)", focusState)
        player.pause()
        releaseFocus()

    }

    override fun stop() {
        Timber.d("stop requested (%s)", focusState)
        player.stop()
        releaseFocus()
    }

    override fun duck(duck: Boolean) {
        Timber.d("duck requested (%s)", focusState)
        duckRequested = duck
        // While the system forces ducking, the request is only stored. Example: duck(false) during
        // DUCKING keeps the volume ducked until GAIN, which then calls player.duck(false).
        if (focusState != FocusState.DUCKING)
            player.duck(duck)
    }

    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                Timber.d("Audio focus granted to listener, reverting control to player")
                claimFocus()
            }
            // A permanent loss leaves the player running and lets the listener decide what to do.
            AudioManager.AUDIOFOCUS_LOSS -> {
                Timber.d("Audio focus lost, alerting that the user is doing something that got focus for indeterminate duration")
                // Fall back to the requested state
                focusState = FocusState.REQUESTED
                listener?.onFocusLost()
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                Timber.d("Audio focus lost transient, pausing player")
                // Transient loss, fall back to the requested state
                focusState = FocusState.REQUESTED
                player.pause()
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                Timber.d("Audio focus lost but can duck")
                focusState = FocusState.DUCKING
                player.duck(true)
            }
        }
    }

    private fun requestFocus() {
        // A request is made only from NO_FOCUS. In REQUESTED or DUCKING, play waits for the GAIN
        // callback.
        if (focusState == FocusState.NO_FOCUS) {
            Timber.d("Requesting Audio focus")
            if (audioManager.requestAudioFocus(
                    this,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN
                )
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            ) claimFocus()
            else Timber.d("Audio focus request refused")
        }
    }

    private fun releaseFocus() {
        if (focusState != FocusState.NO_FOCUS) {
            Timber.d("Releasing audio focus per request")
            // we don't care what the result is as we don't want it right now.
            audioManager.abandonAudioFocus(this)
        }
        // The listener hears onFocusChanged(false) only when some focus state was actually left.
        val wasFocused = focusState != FocusState.NO_FOCUS
        focusState = FocusState.NO_FOCUS
        if (wasFocused) {
            listener?.onFocusChanged(false)
        }
    }

    private fun claimFocus() {
        Timber.d("Playing player as requested with audio focus")
        // A GAIN while already GRANTED still re-applies ducking and play, but does not notify the
        // listener again.
        val changed = focusState != FocusState.GRANTED
        focusState = FocusState.GRANTED
        player.duck(duckRequested)
        player.play()
        // If it changed, notify
        if (changed) {
            listener?.onFocusChanged(true)
        }
    }

    override val durationMs: Long get() = player.durationMs

    override val positionMs: Long get() = player.positionMs

    override val state: SimplePlayer.State get() = player.state

    override fun isSeekable(): Boolean = player.isSeekable()

    override fun load(uri: String, resume: Boolean) {
        player.load(uri, resume)
    }

    override fun release() {
        player.release()
        // The owner has already dropped what it holds with focus, so focus goes back without a
        // focus-change callback.
        if (focusState != FocusState.NO_FOCUS) audioManager.abandonAudioFocus(this)
        focusState = FocusState.NO_FOCUS
    }

    override fun seek(pos: Long) {
        player.seek(pos)
    }

    override fun setListener(listener: SimplePlayer.Listener) {
        player.setListener(listener)
    }

    private enum class FocusState {
        NO_FOCUS, REQUESTED, GRANTED, DUCKING
    }

    interface OnFocusChangeListener {
        /**
         * The player lost focus without intent to regain
         */
        fun onFocusLost()

        /**
         * The focus of the player changed.
         *
         * @param hasFocus true if the listener now has focus
         */
        fun onFocusChanged(hasFocus: Boolean)
    }
}
