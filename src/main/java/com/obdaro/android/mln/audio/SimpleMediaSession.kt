/*
 * Wraps a MediaSessionCompat around a SimplePlayer and keeps a playlist, the index of the active
 * entry and a user-intent state machine in step with the player. Transport requests, whether
 * called directly or arriving through the session's Callback, are first checked against the
 * actions published in the last PlaybackStateCompat, then passed to a private method that checks
 * the user state before driving the player. Every change ends in updateMetadata and/or
 * updateSessionState, which republish metadata, playback state and allowed actions to the session.
 * While playing with a known duration, a one-second Rx interval keeps republishing the position.
 * Analytics events are sent once per distinct audio url when playback starts.
 */
package com.obdaro.android.mln.audio

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.obdaro.android.domain.analytics.CustomEventDataMapper
import com.obdaro.android.domain.analytics.TrackEventUseCase
import com.obdaro.android.mln.audio.data.PlayableAudioEntry
import com.obdaro.android.mln.audio.players.SimplePlayer
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.mlndata.content.impl.MediaItem
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber

/**
 * wraps a session to hold playback info.
 *
 * Responsible for making direct calls to the player.
 */
class SimpleMediaSession(val context: Context, private val player: SimplePlayer)
    : SimplePlayer.Listener {
    /**
     * The metadata key is prefixed with this class's canonical name, so it is distinct from the
     * standard MediaMetadataCompat keys; updateMetadata stores the entry's navigation url under
     * it.
     */
    companion object {
        @JvmStatic
        val METADATA_AUDIO_NAV_URL =
            SimpleMediaSession::class.java.canonicalName + ".METADATA_AUDIO_NAV_URL"
    }

    /**
     * Tracks what the user asked for, kept apart from SimplePlayer.State, which reports what the
     * player is actually doing; getAvailableActions and the private transport methods branch on
     * this value.
     */
    enum class UserState {
        /**
         * User has not indicated intent to play something
         */
        IDLE,

        /**
         * user has indicated an item in the playlist should be played.
         */
        PLAYING,

        /**
         * user has indicated audio should be paused
         */
        PAUSED,

        /**
         * user has indicated that audio should be stopped
         */
        STOPPED;
    }

    /**
     * user-specified player state
     */
    var userState: UserState = UserState.IDLE
        /**
         * Only this class changes the state, through the transport methods, load and
         * setActiveEntry.
         */
        private set

    /**
     * reference to all media items in the playlist
     */
    private var playlist = mutableListOf<PlayableAudioEntry>()

    /**
     * index of the active entry in the playlist
     */
    private var playIndex = -1

    /**
     * holds metadata for the current item
     */
    private var metadata: MediaMetadataCompat

    /**
     * current state of the player
     */
    private var sessionState: PlaybackStateCompat

    /**
     * actual media session instance that is handed to the media service to delegate actions
     */
    val mediaSession: MediaSessionCompat

    /**
     * Read in recordAudioPlayedMetric, which skips analytics when this yields null.
     */
    private val contextRef by WeakRef(context)

    /**
     * whether the player should try to resume the previous position on load
     */
    private var attemptResume = false

    /**
     * Holds the one-second position ticker; null or unsubscribed means no ticker is running, which
     * startPositionUpdates checks before creating another.
     */
    private var positionUpdateSub: Subscription? = null

    /**
     * stores the audio url of the last media event that was created
     *
     * We do this to avoid recording events in a single session for the same item
     */
    private var lastAudioEventUrl: String? = null

    /**
     * metadata and sessionState have no initializers, so they must be assigned here. The first
     * sessionState has no actions, which makes supportsAction return false for every request until
     * load publishes a real state.
     */
    init {
        @Suppress("SpellCheckingInspection")
        fun pendingMediaButtonIntent(): PendingIntent {
            // The intent is handed to MediaSessionCompat as its media button receiver intent.
            val intent = Intent(Intent.ACTION_MEDIA_BUTTON)
            // From Android S, a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is
            // added only on those versions.
            val flags =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT
                } else {
                    PendingIntent.FLAG_CANCEL_CURRENT
                }
            return PendingIntent.getBroadcast(context, 0, intent, flags)
        }

        // Registered before the session exists; player callbacks reach onPlayerStateChanged, which
        // reads mediaSession through updateSessionState.
        player.setListener(this)
        mediaSession = MediaSessionCompat(context,
                                          this::class.java.simpleName,
                                          null,
                                          pendingMediaButtonIntent()).apply {
            isActive = true
            // The Callback only forwards to the public transport methods, so external controllers
            // pass through the same supportsAction checks.
            setCallback(Callback(this@SimpleMediaSession))
            setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or
                         MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
        }

        userState = UserState.IDLE
        playlist = mutableListOf()
        playIndex = -1
        metadata = MediaMetadataCompat.Builder().build()
        sessionState = PlaybackStateCompat.Builder()
            .setState(PlaybackStateCompat.STATE_NONE, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0F)
            .build()
    }

    /**
     * Replaces the whole playlist. An empty list makes the session idle. Otherwise the start entry
     * becomes active, and it begins playing only if the user was already playing or paused.
     */
    fun load(urls: List<PlayableAudioEntry>, startIndex: Int = 0) {
        Timber.v("Loading player with startIndex = $startIndex : $urls")
        // The index is only validated for non-empty lists; for example, three urls with startIndex
        // 3 throw, while an empty list with any index goes to setIdle.
        if (urls.isNotEmpty() && (startIndex < 0 || startIndex >= urls.size))
            throw IllegalArgumentException("Invalid playlist starting index $startIndex (playlist size = ${urls.size})")

        attemptResume = false

        playlist.run {
            clear()
            addAll(urls)
        }

        if(playlist.isEmpty()) setIdle() else setActiveEntry(startIndex)
    }

    fun pause() {
        if (supportsAction(PlaybackStateCompat.ACTION_PAUSE))
            pausePlayer()
        else
            log("Unsupported action request to pause")
    }

    fun play() {
        if (supportsAction(PlaybackStateCompat.ACTION_PLAY))
            playPlayer()
        else
            log("Unsupported action request to play")
    }

    /**
     * Toggles on user intent, not player state: PLAYING pauses, while STOPPED or PAUSED plays.
     */
    fun playPause() {
        if (!supportsAction(PlaybackStateCompat.ACTION_PLAY_PAUSE)) {
            log("Unsupported action request to playPause")
        } else {
            when (userState) {
                UserState.PLAYING -> pausePlayer()
                else -> playPlayer()
            }
        }
    }

    fun seek(position: Long) {
        if(supportsAction(PlaybackStateCompat.ACTION_SEEK_TO))
            seekPlayer(position)
        else
            log("Unsupported action request to seek to $position")
    }

    /**
     * goal may fall outside the playlist, but the SKIP actions are published only when a neighbour
     * exists, so supportsAction rejects the request first.
     */
    fun skip(next: Boolean = true) {
        val (goal, action) = when (next) {
            true -> playIndex + 1 to PlaybackStateCompat.ACTION_SKIP_TO_NEXT
            else -> playIndex -1 to PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
        }
        if(supportsAction(action))
            setActiveEntry(goal)
        else
            log("Unsupported action request to skip to $goal, playlist size = ${playlist.size}")
    }

    fun stop() {
        if(supportsAction(PlaybackStateCompat.ACTION_STOP))
            stopPlayer()
        else
            log("Unsupported action request to stop")
    }

    /**
     * The session is deactivated before the player and session are released; position updates are
     * stopped last, so the ticker cannot keep calling updateSessionState.
     */
    fun release() {
        mediaSession.isActive = false
        player.release()
        mediaSession.release()
        stopPositionUpdates()
    }

    /**
     * When a track ends, the session moves to the next entry if one exists, or stops otherwise.
     * The session state is refreshed in every case so the reported player state stays current.
     */
    override fun onPlayerStateChanged(state: SimplePlayer.State) {
        if(state == SimplePlayer.State.ENDED) {
            if (supportsAction(PlaybackStateCompat.ACTION_SKIP_TO_NEXT))
                skip(true)
            else
                stop()
        }

        updateSessionState()
    }

    /**
     * True only if every bit of action is set in the published actions; for example, with actions
     * = PLAY|PLAY_PAUSE|STOP, a request with ACTION_PAUSE yields false.
     */
    private fun supportsAction(action: Long): Boolean =
        action == sessionState.actions and action

    private fun setIdle() {
        Timber.v("Setting session as idle")
        userState = UserState.IDLE
        player.stop()
        playIndex = -1
        updateMetadata()
        updateSessionState()
    }

    /**
     * Callers must pass an index inside the playlist. From IDLE or STOPPED, the entry is only
     * selected and the state becomes STOPPED, so playPlayer loads it later. From PAUSED or
     * PLAYING, the new url is loaded right away without resuming.
     */
    private fun setActiveEntry(index: Int) {
        Timber.v("Setting active Entry to $index (${playlist.size})")
        if(playlist.isEmpty() || index < 0 || index >= playlist.size) {
            throw IllegalStateException("Unable to set active entry outside playlist bounds" +
                                            " (index=$index, size=${playlist.size}")
        }

        // Cleared before the load so a newly selected entry starts from the beginning;
        // updateSessionState sets it again once the player reports a position.
        attemptResume = false
        playIndex = index

        when(userState) {
            UserState.STOPPED,
            UserState.IDLE -> userState = UserState.STOPPED
            UserState.PAUSED,
            UserState.PLAYING -> player.load(playlist[playIndex].audioUrl, attemptResume)
        }

        updateMetadata()
        updateSessionState()
    }

    private fun pausePlayer() {
        if (userState != UserState.PLAYING)
            throw IllegalStateException("Unable to pause a player that is not running")
        userState = UserState.PAUSED
        player.pause()
        updateSessionState()
    }

    /**
     * From STOPPED, the active entry is loaded first, resuming if a position was reported since
     * the last entry change; from PAUSED, the player just resumes.
     */
    private fun playPlayer() {
        Timber.v("Playing player")
        if(userState == UserState.IDLE || userState == UserState.PLAYING)
            throw IllegalStateException("Unable to pause the session when the user state is $userState")
        if (userState == UserState.STOPPED) {
            player.load(playlist[playIndex].audioUrl, attemptResume)
        }
        userState = UserState.PLAYING
        player.play()
        updateSessionState()
    }

    /**
     * Seeking needs a loaded entry (PAUSED or PLAYING) and a seekable player, matching when
     * getAvailableActions publishes ACTION_SEEK_TO.
     */
    private fun seekPlayer(position: Long) {
        Timber.v("seeking player to position $position")
        if(userState == UserState.IDLE || userState == UserState.STOPPED || !player.isSeekable())
            throw IllegalStateException(
                "Unable to seek player user=$userState, seekable=${player.isSeekable()}")
        player.seek(position)
        updateSessionState()
    }

    private fun stopPlayer() {
        Timber.v("stopping player")
        if(userState == UserState.IDLE || userState == UserState.STOPPED)
            throw IllegalStateException("Unable to stop player when userState = $userState")
        player.stop()
        userState = UserState.STOPPED
        updateSessionState()
    }

    /**
     * Rebuilds and publishes metadata only when the active entry's url differs from the media id
     * in the current description; with no entry, the rebuilt metadata is empty.
     */
    private fun updateMetadata() {
        val entry = if(playlist.isNotEmpty()) playlist[playIndex] else null
        if(entry?.audioUrl != metadata.description.mediaId) {
            metadata = MediaMetadataCompat.Builder()
                .apply {
                    if (entry != null) {
                        putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, entry.audioUrl)
                        putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI,
                            entry.imageUrl)
                        putString(MediaMetadataCompat.METADATA_KEY_AUTHOR, entry.author)
                        putString(MediaMetadataCompat.METADATA_KEY_TITLE, entry.title)
                        putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, entry.title)
                        putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE,
                            entry.author)
                        // The duration comes from the player at build time.
                        putLong(MediaMetadataCompat.METADATA_KEY_DURATION, player.durationMs)
                        putString(METADATA_AUDIO_NAV_URL, entry.locationUri.asStringUrl())
                    }
                }
                .build()

            Timber.d("setting metadata uri=%s icon=%s title=%s subtitle=%s duration=%s navuri=%s",
                     metadata.description.mediaUri,
                     metadata.description.iconUri,
                     metadata.description.title,
                     metadata.description.subtitle,
                     metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION),
                     metadata.getString(METADATA_AUDIO_NAV_URL))
            mediaSession.setMetadata(metadata)
        }
    }

    /**
     * Derives actions, state and position, records analytics on a transition into STATE_PLAYING,
     * and republishes only when one of the three differs from the last published state.
     */
    private fun updateSessionState() {
        val actions = getAvailableActions()
        val state = getPlaybackStateEvent()
        // The player reports -1 for an unknown position; any known position marks that a later
        // reload may resume.
        val playerPosition = player.positionMs
        val position =
            if(playerPosition == -1L) {
                PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN
            } else {
                attemptResume = true
                playerPosition
            }

        Timber.d("updating session state player=${player.state} state=$state position=$position")

        //we started playing new content
        if(state == PlaybackStateCompat.STATE_PLAYING && state != sessionState.state) {
            recordAudioPlayedMetric()
        }

        //build if any of the state has changed
        if(actions != sessionState.actions ||
            position != sessionState.position ||
            state != sessionState.state) {

            sessionState = PlaybackStateCompat.Builder()
                .setState(state, position, 1.0f)
                .setActions(actions)
                .build()
            mediaSession.setPlaybackState(sessionState)

            // The ticker only runs while playing with a known duration; any other published state
            // stops it.
            if(state == PlaybackStateCompat.STATE_PLAYING &&
                player.durationMs != PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN)
                startPositionUpdates()
            else
                stopPositionUpdates()
        }
    }

    /**
     * Does nothing if a ticker is already running, so the calls from updateSessionState on each
     * tick create no duplicates. Ticks are observed on the main thread, where each one runs
     * updateSessionState, which republishes because the position has moved.
     */
    private fun startPositionUpdates() {
        if(positionUpdateSub?.isUnsubscribed ?: true) {
            Timber.d("startingPosition updates with duration = ${player.durationMs}")
            updateMetadata()
            positionUpdateSub = Observable.interval(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ updateSessionState() },
                           { Timber.e(it, "position update observable failed") })
        }
    }

    private fun stopPositionUpdates() {
        positionUpdateSub?.unsubscribe()
    }

    /**
     * Builds the action bitmask by adding PlaybackStateCompat flags, each a distinct bit, so the
     * sums equal bitwise ORs. For example, with three entries and playIndex 1, both skip flags are
     * set; at index 2, only SKIP_TO_PREVIOUS is set.
     */
    private fun getAvailableActions(): Long {
        var actions = 0L
        if(playIndex < playlist.size - 1) actions += PlaybackStateCompat.ACTION_SKIP_TO_NEXT
        if(playIndex > 0) actions += PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
        val seekAction = if (player.isSeekable()) PlaybackStateCompat.ACTION_SEEK_TO else 0L

        return when (userState) {
            UserState.STOPPED -> actions + PlaybackStateCompat.ACTION_PLAY_PAUSE +
                PlaybackStateCompat.ACTION_PLAY
            // IDLE allows play only when a valid entry is selected; otherwise no action is
            // published.
            UserState.IDLE -> {
                if (playIndex < 0 || playIndex >= playlist.size) 0L
                else PlaybackStateCompat.ACTION_PLAY_PAUSE + PlaybackStateCompat.ACTION_PLAY
            }
            UserState.PAUSED -> actions + seekAction + PlaybackStateCompat.ACTION_PLAY +
                PlaybackStateCompat.ACTION_PLAY_PAUSE + PlaybackStateCompat.ACTION_STOP
            UserState.PLAYING -> actions + seekAction + PlaybackStateCompat.ACTION_PAUSE +
                PlaybackStateCompat.ACTION_PLAY_PAUSE + PlaybackStateCompat.ACTION_STOP
        }
    }

    /**
     * Maps the player's own state onto session states; an ended track is reported as
     * STATE_STOPPED.
     */
    private fun getPlaybackStateEvent() : Int = when(player.state) {
        SimplePlayer.State.IDLE -> PlaybackStateCompat.STATE_NONE
        SimplePlayer.State.LOADING -> PlaybackStateCompat.STATE_BUFFERING
        SimplePlayer.State.PAUSED -> PlaybackStateCompat.STATE_PAUSED
        SimplePlayer.State.PLAYING -> PlaybackStateCompat.STATE_PLAYING
        SimplePlayer.State.ENDED -> PlaybackStateCompat.STATE_STOPPED
        SimplePlayer.State.ERROR -> PlaybackStateCompat.STATE_ERROR
    }

    /**
     * Records a new audio media event through analytics
     *
     * The metric is only reported if the audio the user has provided is different from the last time
     * [recordAudioPlayedMetric] was called
     */
    fun recordAudioPlayedMetric() {
        // Resolves the weakly held context; the activity may already be gone.
        val context = contextRef

        // The index is bounds-checked again because this method is public and may run while the
        // session is idle with playIndex -1.
        val entry = if(playlist.isNotEmpty() && playIndex in 0 until playlist.size)
            playlist[playIndex]
        else
            null

        //make sure we have a context, an entry, and that the entry is different than the last entry
        //that was reported
        if(context != null && entry != null && entry.audioUrl != lastAudioEventUrl) {
            // Sends a media view event through the existing MLNSession instance; a second event
            // goes through TrackEventUseCase below.
            MLNSession.getExistingInstance(context).run {
                recordEvent(eventFactory.createMediaViewEvent(
                    entry.categoryName,
                    entry.subCatName,
                    entry.title ?: entry.audioUrl,
                    entry.audioUrl,
                    MediaItem.MediaType.AUDIO))
            }

            TrackEventUseCase().invoke(CustomEventDataMapper.mapAudioMediaOpenEvent(
                entry.categoryName,
                entry.subCatName,
                entry.audioUrl,
                entry.title))

            // Stored only after both events are sent, so repeated transitions into playing on the
            // same url report nothing.
            lastAudioEventUrl = entry.audioUrl
        }
    }

    /**
     * Logged at warning level with the user state, player state, index and playlist size, to show
     * why a request was rejected.
     */
    private fun log(msg: String) {
        Timber.w("[u=%s,p=%s,i=%s,l=%s] %s",
                 userState, player.state, playIndex, playlist.size, msg)
    }

    /**
     * Bridges MediaSessionCompat transport callbacks to the session's public methods; unsupported
     * requests are logged and ignored there, not thrown.
     */
    private class Callback(val session: SimpleMediaSession) : MediaSessionCompat.Callback() {
        override fun onPause() {
            super.onPause()

            Timber.i("Callback is calling pause")
            session.pause()
        }

        override fun onPlay() {
            super.onPlay()
            session.play()
        }

        override fun onSeekTo(pos: Long) {
            super.onSeekTo(pos)
            session.seek(pos)
        }

        override fun onSkipToNext() {
            super.onSkipToNext()
            session.skip(true)
        }

        override fun onSkipToPrevious() {
            super.onSkipToPrevious()
            session.skip(false)
        }

        override fun onStop() {
            super.onStop()
            session.stop()
        }
    }
}
