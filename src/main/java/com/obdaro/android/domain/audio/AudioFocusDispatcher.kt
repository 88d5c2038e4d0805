/*
 * Wraps a player so that play requests go through audio focus first. dispatchSetPlayWhenReady
 * binds a SimpleFocusPlayer to the given player, and that helper subscribes to
 * RxAudioManager.request. Each focus change it receives sets playWhenReady, and ducking changes
 * the volume. clear drops the helper and its subscription. release also drops the context, so any
 * later dispatch only pauses the player.
 */
package com.obdaro.android.domain.audio

import android.content.Context
import android.media.AudioManager
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.obdaro.android.domain.audio.RxAudioManager.AudioFocus
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import rx.Subscription
import timber.log.Timber
import kotlin.properties.Delegates.observable

/**
 * A [Player] wrapper that requests [AudioManager.requestAudioFocus] before playback dispatched through
 * [dispatchSetPlayWhenReady] starts.  If audio focus is granted, the play command passes through.  If audio focus is
 * lost, then the player is paused.
 */
class AudioFocusDispatcher(
        context: Context, player: Player) : ForwardingPlayer(player) {
    /**
     * Weak, so this wrapper does not keep the context alive; once it reads null, dispatches just
     * pause.
     */
    private var contextRef by WeakRef(context)
    private var focusPlayer: SimpleFocusPlayer? = null

    /**
     * Plays or pauses [player] depending on audio focus; always reports the call as dispatched.
     */
    fun dispatchSetPlayWhenReady(player: Player, playWhenReady: Boolean): Boolean {
        val context = contextRef
        if (context == null) {
            Timber.i("%s called after clear or contextCollected, playWhenReady=%B player=%s",
                    id, playWhenReady, player)

            player.playWhenReady = false
            clear()
            return true
        }

        // Reuses the helper for the same player so it keeps its stored focus. A different player
        // first has its old subscription cancelled and any ducking undone.
        if (focusPlayer?.isSamplePlayer(player) != true) {
            Timber.v("%s setting new player %s", id, player)
            focusPlayer?.clearAll()
            focusPlayer = SimpleFocusPlayer(player)
        }

        if (playWhenReady) {
            // Playback starts at once only when focus is already GAINED; otherwise it starts
            // later, in onFocusChanged.
            focusPlayer?.play(context)
        } else {
            focusPlayer?.pause()
        }
        return true
    }

    fun clear() {
        Timber.d("%s cleared", id)
        focusPlayer?.clearAll()
        focusPlayer = null
    }

    override fun release() {
        Timber.d("%s released and will no longer be usable", id)
        clear()
        // With the context gone, the next dispatch takes the null branch above.
        contextRef = null
    }

    private class SimpleFocusPlayer(val player: Player) {
        private var focusSub: Subscription? = null
        /**
         * Last focus state received, or null when no request is active or it was cleared.
         */
        private var focus: AudioFocus? = null

        /**
         * Whether the audio focus has us temporarily ducking
         */
        private var isDucking: Boolean by observable(false) { _, old, new ->
            if (old != new) {
                // if we're not ducking anymore, reset the volume
                if (player is ExoPlayer) {
                    if (new) {
                        // Ducking halves the volume; leaving ducking restores it to 1.
                        player.volume = .5f
                    } else {
                        player.volume = 1f
                    }
                } else {
                    Timber.w("Ducking audio is disabled " +
                            "because AudioFocusDispatcher dispatched a non ExoPlayer " +
                            "(request isDucking=$new)")
                }
            }
        }

        fun isSamplePlayer(player: Player) = this.player == player

        fun play(context: Context) {
            // Any state other than GAINED, for example after LOST_TRANSIENT or null, causes a new
            // focus request instead of playing.
            if (focus == AudioFocus.GAINED) {
                player.playWhenReady = true
            } else {
                requestFocus(context)
            }
        }

        fun pause() {
            player.playWhenReady = false
            clearFocus()
        }

        fun clearAll() {
            isDucking = false
            clearFocus()
        }

        private fun requestFocus(context: Context) {
            // Cancels any earlier request so only one subscription, and one listener, is live at a
            // time.
            focusSub?.unsubscribe()
            focusSub =
                    RxAudioManager.request(context, AudioManager.STREAM_MUSIC,
                                           AudioManager.AUDIOFOCUS_GAIN)
                            .subscribe { onFocusChanged(it) }
        }

        private fun clearFocus() {
            // Resetting to null makes the next play request focus again.
            focus = null
            focusSub?.unsubscribe()
            focusSub = null
        }

        fun onFocusChanged(focus: AudioFocus) {
            Timber.d("Audio Focus changed for player %s (%s -> %s)", player, this.focus, focus)
            this.focus = focus

            when (focus) {
                AudioFocus.GAINED -> {
                    player.playWhenReady = true
                    isDucking = false
                }
                AudioFocus.LOST_CAN_DUCK -> {
                    // setting isDucking will handle Exo volume
                    isDucking = true
                }
                AudioFocus.LOST -> {
                    // stop player and drop this specific request
                    player.playWhenReady = false
                    // A permanent loss drops the subscription, so the next play starts a new
                    // request. A transient loss keeps it, so a later GAINED resumes playback.
                    clearFocus()
                }
                AudioFocus.LOST_TRANSIENT -> {
                    // pause the player so we can resume when focus returns
                    player.playWhenReady = false
                }
            }
        }

    }

    /**
     * Hex hash for log tags; a hashCode of 255 gives "AudioFocusDispatcher(ff)".
     */
    private val id: String by lazy { "AudioFocusDispatcher(${hashCode().toString(16)})" }
}
