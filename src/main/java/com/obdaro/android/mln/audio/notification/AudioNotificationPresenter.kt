/*
 * Turns media-session callbacks into calls on a notification View, deciding whether the
 * notification should be absent, in the foreground or in the background. The controller callbacks
 * update cached playback flags and metadata, then call syncView. syncView derives the new
 * ViewState and compares it with the last one pushed to the view, to choose between creating,
 * removing or updating the notification. attach must come before anything reaches the view, and it
 * resets the cached state so the next sync creates the notification from scratch. previous, next
 * and playPause only forward to the controller.
 */
package com.obdaro.android.mln.audio.notification

import android.support.v4.media.session.PlaybackStateCompat
import com.obdaro.android.mln.audio.MediaSessionInteractor
import com.obdaro.android.mln.audio.data.AudioMetadata
import com.obdaro.mlndata.content.uri.MlnUri
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import timber.log.Timber

class AudioNotificationPresenter(val controller: MediaSessionInteractor) :
    MediaSessionInteractor.Listener {
    private var viewRef: View? by WeakRef()

    private var metadata: AudioMetadata? = null
    private var position: Long? = null
    private var isPlaying: Boolean = false
    private var isLoading: Boolean = false
    private var hasPrevious: Boolean = false
    private var hasNext: Boolean = false
    private var isShowing: Boolean = false

    /**
     * Last state pushed to the view. syncView compares against it to pick create, remove or
     * update, and it changes only when a view is present.
     */
    private var viewState = ViewState.IDLE

    /**
     * Setting this re-syncs at once, so showing = false on a foreground notification clears it and
     * stops the foreground.
     */
    var showing: Boolean
        get() = isShowing
        set(value) {
            isShowing = value
            syncView()
        }

    interface View {
        fun setReceiverEnabled(enable: Boolean)
        fun clearNotification(stopForeground: Boolean)
        fun setForeground(foreground: Boolean)
        fun setActions(hasPrevious: Boolean, hasNext: Boolean, isPlaying: Boolean)
        fun setMetadata(icon: String?, title: String?, description: String?, navUri: MlnUri?)
        fun setPosition(position: Long?)
        fun setLoading(isLoading: Boolean)
        fun updateNotification()
    }

    private enum class ViewState {
        IDLE, FOREGROUND, BACKGROUND
    }

    fun attach(view: View) {
        viewRef = view
        viewState = ViewState.IDLE
        controller.connect(this)
        syncView()
    }

    /**
     * Resetting to IDLE without clearing the view means a later attach treats the notification as
     * new and rebuilds it fully.
     */
    fun detach() {
        viewRef = null
        viewState = ViewState.IDLE
        controller.disconnect()
    }

    fun previous() {
        controller.skipToPrevious()
    }

    fun next() {
        controller.skipToNext()
    }

    fun playPause() {
        if (isPlaying) {
            controller.pause()
        } else {
            controller.play()
        }
    }

    /**
     * Equal metadata is ignored, so setMetadata is only re-sent when the value actually differs.
     */
    override fun onMetaDataChanged(metadata: AudioMetadata?) {
        if (this.metadata != metadata) {
            this.metadata = metadata
            syncView(dataUpdate = true)
        }
    }

    override fun onPositionChanged(position: Long) {
        this.position = position
        syncView()
    }

    override fun onStateChanged(state: Int, actions: Long) {
        // Each flag is read from the session's allowed-action bitmask, so a session that drops
        // ACTION_SKIP_TO_NEXT turns the next button off.
        val hasPrevious = actions and PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS != 0L
        val hasNext = actions and PlaybackStateCompat.ACTION_SKIP_TO_NEXT != 0L
        val isPlaying = state == PlaybackStateCompat.STATE_PLAYING
        val isLoading = state == PlaybackStateCompat.STATE_BUFFERING

        // Only a change in one of the four flags pushes actions and loading state to the view, so
        // repeated identical states cost nothing.
        val changed = !(hasPrevious == this.hasPrevious
                && hasNext == this.hasNext
                && isPlaying == this.isPlaying
                && isLoading == this.isLoading
                )
        this.hasPrevious = hasPrevious
        this.hasNext = hasNext
        this.isPlaying = isPlaying
        this.isLoading = isLoading

        // Starting playback makes the notification showing. Pausing never hides it; only the
        // setter or onSessionDied does.
        if (isPlaying && !isShowing) {
            isShowing = true
        }

        if (changed) {
            syncView(actionUpdate = true)
        }
    }

    override fun onSessionDied() {
        // The session has died, so we shouldn't present a notification anymore, but rather just allow it
        // to be dismissed
        isShowing = false
        hasPrevious = false
        hasNext = false
        isPlaying = false
        metadata = null
        syncView()
    }

    fun syncView(dataUpdate: Boolean = false, actionUpdate: Boolean = false) {
        // If view is gone, nothing to do, will be re-synced on attach
        val view = this.viewRef ?: return

        // Example: showing and paused gives BACKGROUND. Showing and playing gives FOREGROUND. Not
        // showing gives IDLE, even while playing.
        val state = when {
            !isShowing -> ViewState.IDLE
            isPlaying -> ViewState.FOREGROUND
            else -> ViewState.BACKGROUND
        }
        val foreground = state == ViewState.FOREGROUND

        if (viewState != state) {
            Timber.i("syncing view from $viewState -> $state")
        }

        when {
            // A move into a visible state sends every field through createNotification, because
            // the new notification has no earlier content to update.
            viewState == ViewState.IDLE && state != ViewState.IDLE -> {
                // New Notification - create
                createNotification(view)
                view.setReceiverEnabled(true)
                view.setForeground(foreground)
            }
            // stopForeground is true only when leaving FOREGROUND, since only then was the
            // notification made a foreground one.
            viewState != ViewState.IDLE && state == ViewState.IDLE -> {
                // Remove existing notif, shutdown
                view.setReceiverEnabled(false)
                view.clearNotification(viewState == ViewState.FOREGROUND)
            }
            // Between visible states, only the parts flagged by the caller are re-sent. The
            // position is always refreshed.
            viewState != ViewState.IDLE && state != ViewState.IDLE -> {
                // Update notif
                if (actionUpdate) {
                    view.setActions(hasPrevious, hasNext, isPlaying)
                    view.setLoading(isLoading)
                }

                if (dataUpdate) {
                    view.setMetadata(
                        metadata?.iconUrl,
                        metadata?.title,
                        metadata?.description,
                        metadata?.navUri
                    )
                }

                updatePosition(view)

                // A switch between FOREGROUND and BACKGROUND goes through setForeground; otherwise
                // the view is just told to redraw.
                if (viewState != state) {
                    Timber.d("Setting notification to foreground=%B", foreground)
                    view.setForeground(foreground)
                } else {
                    view.updateNotification()
                }
            }
        }
        this.viewState = state // update local cached state
    }

    private fun createNotification(view: View) {
        view.setActions(hasPrevious, hasNext, isPlaying)
        view.setMetadata(
            metadata?.iconUrl,
            metadata?.title,
            metadata?.description,
            metadata?.navUri
        )
        view.setLoading(isLoading)

        updatePosition(view)
    }

    /**
     * Example: while playing with duration 0 or missing metadata, the position is null. With
     * duration 120000 and position 5000, 5000 is shown.
     */
    private fun updatePosition(view: View) {
        // The position is only shown while playing media with a known duration
        if (!isPlaying || (metadata?.duration ?: 0L) <= 0L) {
            view.setPosition(null)
        } else {
            view.setPosition(position)
        }
    }
}
