/*
 * Plays audio URLs through a Media3 ExoPlayer behind the SimplePlayer interface. load() passes the
 * uri to the PlaylistResolver, collects the resolved URLs on the main thread and hands them to
 * loadUrls, which builds one HLS or progressive source per URL and prepares the player. Each
 * Player.Listener callback funnels into updateState, which combines the player's state with the
 * isCleared and isResolving flags into a SimplePlayer.State for the one registered listener.
 */
package com.obdaro.android.mln.audio.players

import android.content.Context
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.util.Util
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.BaseMediaSource
import androidx.media3.exoplayer.source.ConcatenatingMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber

class ExoAudioPlayer(context: Context, private val resolver: PlaylistResolver) : Player.Listener, SimplePlayer {

	/**
	 * Starts true in init and turns false only when loadUrls prepares a source; while true,
	 * updateState reports IDLE and the time getters report UNKNOWN_TIME.
	 */
	private var isCleared: Boolean
	private var dataSourceFactory: DefaultHttpDataSource.Factory
	/**
	 * One Window reused by every getWindow call in getCurrentWindow, which fills it in place
	 * instead of allocating a new one.
	 */
	private val _window by lazy { Timeline.Window() }

	override fun onLoadingChanged(isLoading: Boolean) {
		Timber.v("onLoadingchanged($isLoading)")
		updateState(isLoading = isLoading)
	}

	override fun onPlayerError(error: PlaybackException) {
		Timber.v("onPlayerError($error)")
		updateState(error = true)
	}

	override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
		Timber.v("onPlayWhenReadyChanged($playWhenReady)")
		super.onPlayWhenReadyChanged(playWhenReady, reason)
		updateState(playWhenReady = playWhenReady)
	}

	override fun onPlaybackStateChanged(state: Int) {
		Timber.v("onPlaybackStateChanged($state)")
		updateState(state = state)
	}

	override fun onPositionDiscontinuity(
		oldPosition: Player.PositionInfo,
		newPosition: Player.PositionInfo,
		reason: Int
	) {
		super.onPositionDiscontinuity(oldPosition, newPosition, reason)
		Timber.v("onPositionDiscontinuity($reason)")
		updateState()
	}

	override fun onTimelineChanged(timeline: Timeline, reason: Int) {
		val manifest = exoplayer.currentManifest
		Timber.v("onTimelineChanged($timeline, $manifest)")
		updateState()
	}

	/**
	 * Returns the last window of the current timeline, or null when the timeline has no windows;
	 * isSeekable reads seekability from it.
	 */
	private fun getCurrentWindow(): Timeline.Window? {
		val timeline = exoplayer.currentTimeline
		return timeline?.let {
			val windex = it.windowCount - 1
			if (windex >= 0) {
				return it.getWindow(windex, _window)
			}
			return null
		}
	}

	private fun clearPlayer() {
		// Unsubscribing stops a late resolve result from reaching loadUrls after a stop, release
		// or newer load.
		resolverSubscription?.unsubscribe()
		isResolving = false
	}

	val exoplayer: ExoPlayer

	init {

		val bandwidthMeter = DefaultBandwidthMeter.Builder(context).build()

		val trackSelector = DefaultTrackSelector(context)
		val lc = DefaultLoadControl()
		val renderersFactory = DefaultRenderersFactory(context).setExtensionRendererMode(
			DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF
		)

		exoplayer = ExoPlayer.Builder(context)
			.setRenderersFactory(renderersFactory)
			.setTrackSelector(trackSelector)
			.setLoadControl(lc)
			.setBandwidthMeter(bandwidthMeter)
			.build()

		exoplayer.addListener(this)

		// Shared by the HLS and progressive factories in loadUrls, so every request sends this
		// user agent.
		dataSourceFactory = DefaultHttpDataSource.Factory().apply {
			setUserAgent("ExoAudioPlayer-user-agent")
			// Whether to allow cross protocol redirects.
			setAllowCrossProtocolRedirects(true)
		}

		isCleared = true
	}

	private fun loadUrls(uri: List<String>, resume: Boolean) {
		if (uri.isEmpty())
			throw IllegalArgumentException("Unable to load an empty list of uris")

		Timber.d("Loading audio for $uri")
		val contentSources = uri.map { Uri.parse(it) }.mapNotNull { uri ->
			val contentType = Util.inferContentType(uri)
			val mediaItem = MediaItem.Builder().setUri(uri).build()
			// inferContentType looks at the URI, so a path ending in .m3u8 gives TYPE_HLS and a
			// plain .mp3 URL gives TYPE_OTHER; other types are logged and dropped.
			return@mapNotNull when (contentType) {
				C.TYPE_HLS -> {
					Timber.v("Creating HLS media source for $uri")
					HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
				}
				C.TYPE_OTHER -> {
					Timber.v("Creating Extractor source for $uri")
					ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
				}
				else -> {
					Timber.e("Unsupported media type: %s", contentType)
					null
				}
			}


		}
			.filterNotNull()

		val contents = contentSources.map { it as MediaSource }.toTypedArray()
		// A single source is used directly; two or more are chained so they play one after
		// another.
		val source = if (contents.size == 1) contents[0] as BaseMediaSource
		else ConcatenatingMediaSource(*contents) as BaseMediaSource

		Timber.i("Preparing exoplayer with media source $source")
		isResolving = false
		isCleared = false
		// prepare(source, resetPosition, resetState): with resume true neither position nor state
		// is reset, otherwise playback starts fresh.
		exoplayer.prepare(source, !resume, !resume)
	}

	override fun setListener(listener: SimplePlayer.Listener) {
		stateListener = listener
	}

	override fun isSeekable(): Boolean = !isCleared
			&& !isResolving
			&& getCurrentWindow()?.isSeekable ?: false

	override val durationMs: Long get() {
		val duration = exoplayer.duration
		return if (isCleared || isResolving || duration == C.TIME_UNSET) SimplePlayer.UNKNOWN_TIME
		else duration
	}

	override val positionMs: Long get() {
		val currentPosition = exoplayer.currentPosition
		return if (isCleared || isResolving || currentPosition == C.TIME_UNSET) SimplePlayer.UNKNOWN_TIME
		else currentPosition
	}

	override fun load(uri: String, resume: Boolean) {
		clearPlayer()
		// Set before subscribing so the time getters report UNKNOWN_TIME until loadUrls or the
		// error handler clears it.
		isResolving = true

		// toList().toSingle() waits for the whole resolved stream and turns it into one list;
		// observeOn moves loadUrls and the player calls onto the main thread.
		resolverSubscription = resolver.getPlayableUrls(uri)
			.toList()
			.toSingle()
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(
				{ loadUrls(it, resume) },
				{
					Timber.e(it, "Failed to resolve playlist for uri $uri")
					isResolving = false
					updateState(error = true)

				}
			)
	}

	override fun play() {
		exoplayer.playWhenReady = true
	}

	override fun pause() {
		exoplayer.playWhenReady = false
	}

	override fun stop() {
		clearPlayer()
		exoplayer.playWhenReady = false
		exoplayer.stop()
	}

	override fun seek(pos: Long) {
		exoplayer.seekTo(pos)
	}

	override fun duck(duck: Boolean) {
		exoplayer.volume = if (duck) 0.3f else 1f
	}

	override fun release() {
		Timber.i("ExoPlayer released, warnings about sending a message to a Handler on a dead thread can be ignored")
		clearPlayer()
		exoplayer.release()
	}

	private var playerState: SimplePlayer.State = SimplePlayer.State.IDLE

	override val state get() = playerState

	private var stateListener: SimplePlayer.Listener? = null
	private var resolverSubscription: rx.Subscription? = null
	private var isResolving: Boolean = false

	/**
	 * Each argument defaults to the player's current value, so callbacks pass only what changed.
	 * Checks run in order: error wins, then isCleared, then the player state. Example: READY with
	 * playWhenReady false gives PAUSED; BUFFERING, or any non-IDLE state while resolving, gives
	 * LOADING.
	 */
	private fun updateState(
		isLoading: Boolean = exoplayer.isLoading,
		state: Int = exoplayer.playbackState,
		playWhenReady: Boolean = exoplayer.playWhenReady,
		error: Boolean = false
	) {
		playerState = if (error) {
			SimplePlayer.State.ERROR
		} else if (isCleared) {
			SimplePlayer.State.IDLE
		} else
		when {
			state == Player.STATE_IDLE -> SimplePlayer.State.IDLE
			isResolving || state == Player.STATE_BUFFERING -> SimplePlayer.State.LOADING
			state == Player.STATE_READY ->
				if (playWhenReady) SimplePlayer.State.PLAYING
				else SimplePlayer.State.PAUSED

			state == Player.STATE_ENDED -> SimplePlayer.State.ENDED

			else -> SimplePlayer.State.IDLE
		}

		Timber.d("Updated state to $playerState (isLoading=$isLoading state=$state playWhenReady=$playWhenReady error=$error)")
		stateListener?.onPlayerStateChanged(playerState)
	}
}
