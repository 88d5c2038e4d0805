/*
 * Declares the operations and states ExoAudioPlayer implements, with UNKNOWN_TIME marking an
 * unknown duration or position.
 */
package com.obdaro.android.mln.audio.players

/**
 * Minimal audio player abstraction.
 */
interface SimplePlayer {

	interface Listener{
		fun onPlayerStateChanged(state: State)
	}

	enum class State {
		IDLE, LOADING, PAUSED, PLAYING, ENDED, ERROR
	}

	companion object Constants {
		const val UNKNOWN_TIME = -1L
	}


	fun setListener(listener: Listener)

	fun isSeekable(): Boolean
	val durationMs: Long
	val positionMs: Long

	val state: State

	fun load(uri: String, resume: Boolean)

	fun play()
	fun pause()

	fun stop()
	fun seek(pos: Long)

	fun duck(duck: Boolean)

	fun release()

}
