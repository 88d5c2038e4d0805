package com.obdaro.android.mln.audio.views

import android.support.v4.media.session.PlaybackStateCompat
import com.obdaro.android.mln.audio.MediaSessionInteractor
import com.obdaro.android.mln.audio.data.AudioMetadata
import com.ixrotor.android.mln.kotlin.extensions.WeakRef

/**
 * Drives the audio dashboard from the media session: the view is weakly held and only connected to
 * the session between attachView and detachView.
 */
class AudioDashPresenter(private val interactor: MediaSessionInteractor) : MediaSessionInteractor.Listener {

    private var viewRef by WeakRef<View>(null)

    private var isPlaying = false
    private var durationMs = 0L
    private var positionMs = 0L

    interface View {
        fun updateState(hasNext: Boolean, hasPrevious: Boolean, isLoading: Boolean, isPlaying: Boolean)
        fun setTimeline(isEnabled: Boolean, isSeekable: Boolean)
        fun setPosition(positionMs: Int, durationMs: Int)
        fun setMetadata(metadata: AudioMetadata?)
        fun releaseSession()
    }

    /**
     * Connecting pushes the session's current metadata and state, so the view starts in sync.
     */
    fun attachView(view: View) {
        viewRef = view
        interactor.connect(this)
    }

    fun detachView() {
        viewRef = null
        interactor.disconnect()
    }

    fun pausePlay() {
        if (isPlaying) interactor.pause() else interactor.play()
    }

    fun skipToNext() = interactor.skipToNext()

    fun skipToPrevious() = interactor.skipToPrevious()

    fun seekTo(positionMs: Int) = interactor.seekTo(positionMs.toLong())

    /**
     * A position the user is dragging to; the view shows it until the drag ends in [seekTo].
     */
    fun onPositionChanged(positionMs: Int) {
        viewRef?.setPosition(positionMs, durationMs.toInt())
    }

    override fun onMetaDataChanged(metadata: AudioMetadata?) {
        durationMs = metadata?.duration?.coerceAtLeast(0L) ?: 0L
        viewRef?.apply {
            setMetadata(metadata)
            setPosition(positionMs.toInt(), durationMs.toInt())
        }
    }

    override fun onStateChanged(state: Int, actions: Long) {
        isPlaying = state == PlaybackStateCompat.STATE_PLAYING
        val isSeekable = actions and PlaybackStateCompat.ACTION_SEEK_TO != 0L
        viewRef?.apply {
            updateState(
                actions and PlaybackStateCompat.ACTION_SKIP_TO_NEXT != 0L,
                actions and PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS != 0L,
                state == PlaybackStateCompat.STATE_BUFFERING,
                isPlaying)
            // A stream of unknown length has no timeline to move along.
            setTimeline(isSeekable && durationMs > 0L, isSeekable)
        }
    }

    override fun onPositionChanged(position: Long) {
        positionMs = position.coerceAtLeast(0L)
        viewRef?.setPosition(positionMs.toInt(), durationMs.toInt())
    }

    override fun onSessionDied() {
        isPlaying = false
        viewRef?.releaseSession()
    }
}
