/*
 * Tracks the playback state reported through MediaSessionInteractor.Listener callbacks and decides
 * whether a toggle drives the current session or asks the view to start this stream. attach and
 * detach also connect and disconnect the interactor, and setInteractor swaps it only while the
 * presenter is attached.
 */
package com.obdaro.android.mln.audio.views

import android.support.v4.media.session.PlaybackStateCompat
import com.obdaro.android.mln.audio.MediaSessionInteractor
import com.obdaro.android.mln.audio.data.AudioMetadata
import com.ixrotor.android.mln.kotlin.extensions.WeakRef

class StreamingAudioPresenter(val audioUrl: String) : MediaSessionInteractor.Listener {

  /**
   * The view is held through the WeakRef delegate, so every use tolerates null.
   */
  private var viewRef by WeakRef<StreamingAudioPresenter.View?>(null)

  private var isConnected: Boolean = false
  private var isPlaying: Boolean = false
  private var playingUrl: String? = null

  private var sessionInteractor: MediaSessionInteractor? = null

  fun attach(view: StreamingAudioPresenter.View) {
    this.viewRef = view
    // The icon shows playing only when the session is playing this presenter's URL and not some
    // other stream.
    view.setPlaying(isPlaying && playingUrl == audioUrl)
    isConnected = true
    sessionInteractor?.connect(this)
  }

  fun detach() {
    viewRef = null
    isConnected = false
    sessionInteractor?.disconnect()
  }

  fun setInteractor(interactor: MediaSessionInteractor?) {
    val previous = sessionInteractor
    sessionInteractor = interactor
    // While detached, the new interactor is only stored; attach connects it later.
    if (isConnected) {
      previous?.disconnect()
      sessionInteractor?.connect(this)
    }
  }

  fun togglePlayPause() {
    val interactor = sessionInteractor
    // Only control the session directly when it is already on this stream
    if (audioUrl == playingUrl && (isPlaying || interactor != null)) {
      interactor?.also {
        when {
          isPlaying -> it.pause()

          else -> it.play()
        }
      }
    } else {
      // For example, when the session is playing another URL, playingUrl differs from audioUrl, so
      // the view is asked to load this stream.
      viewRef?.startAudio()
    }
  }

  override fun onPositionChanged(position: Long) = Unit

  override fun onMetaDataChanged(metadata: AudioMetadata?) {
    playingUrl = metadata?.url
  }

  override fun onStateChanged(state: Int, actions: Long) {
    val isPlaying = state == PlaybackStateCompat.STATE_PLAYING
    // The view is only notified about this stream and only on a real change; for example, a
    // repeated STATE_PLAYING for the same URL is ignored.
    val updateIcon = playingUrl == audioUrl && isPlaying != this.isPlaying
    this.isPlaying = isPlaying
    if (updateIcon) {
      viewRef?.setPlaying(isPlaying)
    }
  }

  override fun onSessionDied() {
    isPlaying = false
    // Clearing isConnected keeps setInteractor from connecting a new interactor until attach runs
    // again.
    isConnected = false
    viewRef?.setPlaying(isPlaying)
  }

  interface View {
    fun setPlaying(isPlaying: Boolean)

    fun startAudio()

  }
}
