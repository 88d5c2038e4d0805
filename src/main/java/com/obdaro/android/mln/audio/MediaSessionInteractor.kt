/*
 * Wraps a media controller built from a session token so callers can send transport commands and
 * hear about session changes through one listener; NoOp ignores every call. Impl forwards each
 * command to the controller's transport controls and relays controller callbacks for metadata,
 * playback state, position and session destruction to the listener held through WeakRef. connect
 * must come before callbacks are wanted: it resets the change-tracking fields, pushes the current
 * metadata and state at once, then registers itself. disconnect clears the listener and
 * unregisters. Playback callbacks are filtered so the listener hears only values that differ from
 * the last ones seen.
 */
package com.obdaro.android.mln.audio

import android.content.Context
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import com.obdaro.android.mln.audio.data.AudioMetadata
import com.ixrotor.android.mln.kotlin.extensions.WeakRef

interface MediaSessionInteractor {

    fun connect(listener: Listener)

    fun disconnect()

    fun skipToPrevious()

    fun skipToNext()

    fun seekTo(position: Long)

    fun pause()

    fun play()

    fun stop()

    class NoOp : MediaSessionInteractor {
        override fun connect(listener: Listener) = Unit

        override fun disconnect() = Unit

        override fun skipToPrevious() = Unit

        override fun skipToNext() = Unit

        override fun seekTo(position: Long) = Unit

        override fun pause() = Unit

        override fun play() = Unit

        override fun stop() = Unit
    }

    class Impl(
        context: Context,
        token: MediaSessionCompat.Token
    ): MediaControllerCompat.Callback(), MediaSessionInteractor {

        private val controller = MediaControllerCompat(context,token)

        /**
         * Read with a safe call in every callback, because the delegate can yield null after
         * disconnect.
         */
        private var listener by WeakRef<Listener>(null)

        override fun connect(listener: Listener) {
            this.listener = listener
            // These defaults are the same values a null playback state maps to, so a null state
            // arriving right after connect reports nothing.
            lastState = 0
            lastAction = 0L
            lastPosition = -1L
            listener.onMetaDataChanged(AudioMetadata.from(controller.metadata))
            val state = controller.playbackState
            if (null != state) {
               listener.onStateChanged(state.state, state.actions)
               listener.onPositionChanged(state.position)
            }
            // Registered after the initial push, so the listener gets the current values before
            // any callback.
            controller.registerCallback(this)
        }

        override fun disconnect() {
            this.listener = null
            controller.unregisterCallback(this)
        }

        override fun skipToPrevious() {
            controller.transportControls.skipToPrevious()
        }

        override fun skipToNext() {
            controller.transportControls.skipToNext()
        }

        override fun seekTo(position: Long) {
            controller.transportControls.seekTo(position)
        }

        override fun pause() {
            controller.transportControls.pause()
        }

        override fun play() {
            controller.transportControls.play()
        }

        override fun stop() {
            controller.transportControls.stop()
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            super.onMetadataChanged(metadata)
            listener?.onMetaDataChanged(AudioMetadata.from(metadata))
        }

        /**
         * Last state, actions and position seen by onPlaybackStateChanged, compared to suppress
         * repeat notifications.
         */
        private var lastState = 0

        private var lastAction = 0L

        private var lastPosition = -1L

        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            super.onPlaybackStateChanged(state)
            // A null state becomes 0, 0 and -1.
            val current = state?.state ?: 0
            val actions = state?.actions ?: 0L
            val position = state?.position ?: -1L
            // A change in either field sends both together. For example, if playback goes from
            // playing to paused with the same actions and position, only onStateChanged fires.
            if (lastState != current || lastAction != actions) {
                listener?.onStateChanged(current, actions)
            }
            if (lastPosition != position) {
                listener?.onPositionChanged(position)
            }
            // Updated even when no listener is set, so a change seen while disconnected is not
            // reported later.
            lastState = current
            lastAction = actions
            lastPosition = position
        }

        override fun onSessionDestroyed() {
            super.onSessionDestroyed()
            listener?.onSessionDied()
        }

    }


    interface Listener {
        fun onMetaDataChanged(metadata: AudioMetadata?)

        fun onStateChanged(
            @PlaybackStateCompat.State state: Int,
            @PlaybackStateCompat.Actions actions: Long,
        )

        fun onPositionChanged(position: Long)

        fun onSessionDied()
    }
}
