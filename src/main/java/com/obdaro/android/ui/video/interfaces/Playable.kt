package com.obdaro.android.ui.video.interfaces

import com.obdaro.android.ui.video.view.PlayerContainer

/**
 * A view that plays video through a shared [PlayerContainer], which the owning list hands from
 * view to view so only one plays at a time.
 */
interface Playable {
    /**
     * Takes the container over from whichever view held it.
     */
    fun setPlayerContainer(playerContainer: PlayerContainer, autoPlay: Boolean, withAudio: Boolean)

    fun playMedia()

    /**
     * Continues with the given container, taking it over first if another view holds it.
     */
    fun resumeMedia(playerContainer: PlayerContainer, autoPlay: Boolean)

    fun pauseMedia()

    /**
     * Gives the container up and goes back to the still image.
     */
    fun removePlayer()
}
