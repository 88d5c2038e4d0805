package com.obdaro.android.mln.session.comscore

import android.content.Context
import androidx.media3.common.Player
import com.comscore.streaming.ContentMetadata
import com.comscore.streaming.StreamingAnalytics
import com.obdaro.android.mln.session.events.BaseEventRecorder
import com.obdaro.android.mln.session.events.Event
import com.obdaro.mlndata.content.impl.MediaEntry

/**
 * Reports video playback to comScore. Each listener runs comScore playback sessions for the video
 * of one player; a [ComscoreVideoStopEvent] recorded on the session ends the playback that is
 * running.
 */
object ComscoreEventRecorder : BaseEventRecorder() {

    @Volatile
    private var playing: ComscoreEventListener? = null

    override fun onEvent(event: Event) {
        if (event is ComscoreVideoStopEvent) {
            playing?.onPlayerStateChanged(false, Player.STATE_ENDED)
        }
    }

    class ComscoreVideoData(val videoId: String?, val videoTitle: String?) {
        companion object {
            /**
             * A video file has no id of its own, so its url identifies it.
             */
            @JvmStatic
            fun fromMediaEntry(entry: MediaEntry) = ComscoreVideoData(entry.url, entry.title)
        }
    }

    /**
     * A playback session starts when the player is first ready and lasts until it ends; a later
     * ready state starts the next one.
     */
    class ComscoreEventListener(context: Context,
                                player: Player,
                                private val data: ComscoreVideoData) : Player.Listener {

        private val streaming = StreamingAnalytics()
        private var inSession = false

        @Deprecated("Player.Listener still calls it on every play-when-ready or state change")
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            when (playbackState) {
                Player.STATE_READY -> {
                    if (!inSession) startSession()
                    if (playWhenReady) streaming.notifyPlay() else streaming.notifyPause()
                }
                Player.STATE_BUFFERING -> if (inSession) streaming.notifyBufferStart()
                Player.STATE_ENDED -> if (inSession) {
                    streaming.notifyEnd()
                    inSession = false
                    if (playing === this) playing = null
                }
            }
        }

        private fun startSession() {
            streaming.createPlaybackSession()
            streaming.setMetadata(ContentMetadata.Builder()
                .uniqueId(data.videoId)
                .episodeTitle(data.videoTitle)
                .build())
            inSession = true
            playing = this
        }
    }
}
