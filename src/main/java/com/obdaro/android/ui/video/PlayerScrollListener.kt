/*
 * Shares one ExoPlayer among RecyclerView items and hands it to the most visible playable item
 * once scrolling settles. startWith attaches the first holder. On each idle scroll state, the
 * listener measures the visible height fraction of each view returned by allViews. When the winner
 * changes, the old holder gives up the player, and the new one gets it at once and again after a
 * delay. resume and pause only flip playWhenReady, and release has to come last because it
 * releases the player.
 */
package com.obdaro.android.ui.video

import android.content.Context
import android.graphics.Rect
import android.view.View

import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.recyclerview.widget.RecyclerView

import com.ixrotor.android.mln.kotlin.extensions.allViews

class PlayerScrollListener(
    context: Context
) : RecyclerView.OnScrollListener() {
    private val playerBits =
        ExoUtils.buildPlayerBits(context,
            DefaultBandwidthMeter.Builder(context).build()
        )
    private val player
        get() = playerBits.player

    private var attachedView: PlayableTease? = null
    private val visRect = Rect()

    private fun setPlayer(view: PlayableTease?) {
        view?.setPlayer(player)
    }

    /**
     * Acts on whatever attachedView holds when it fires, not on the holder that posted it.
     */
    private val playRunnable = Runnable { setPlayer(attachedView) }

    fun startWith(view: RecyclerView.ViewHolder?) {
        (view as? PlayableTease)?.run {
            attachedView = this
            setPlayer(this)
        }
    }

    fun resume() = player.setPlayWhenReady(true)

    fun pause() = player.setPlayWhenReady(false)

    fun release() {
        attachedView?.view?.removeCallbacks(playRunnable)
        attachedView?.relinquishPlayer()
        player.release()
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)

        // Once scrolling stops, move the player to the most visible tease
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            var viewOfInterest: View? = null
            var posMax = 0f
            recyclerView
                .allViews()
                .sortedBy {
                    recyclerView.getChildAdapterPosition(it)
                }
                .forEach { v ->
                    if (v.getGlobalVisibleRect(visRect)) {
                        val visPct = visRect.height() / v.height.toFloat()

                        // The strict comparison keeps the lower adapter position on ties. Two
                        // fully visible views at 1.0 leave the first one chosen; views at 0.4 and
                        // 0.9 pick the 0.9 one.
                        if (visPct > posMax) {
                            viewOfInterest = v
                            posMax = visPct
                        }
                    }
                }

            val vh = if (viewOfInterest == null) {
                null
            } else {
                recyclerView.getChildViewHolder(viewOfInterest!!)
            }
            // When no view has a visible area, vh is null and the current holder loses the player
            // without a replacement.
            if (vh != attachedView) {
                attachedView?.view?.removeCallbacks(playRunnable)
                attachedView?.relinquishPlayer()
                attachedView = null
                if (vh is PlayableTease) {
                    attachedView = vh
                    vh.setPlayer(player)
                    vh.view.postDelayed(playRunnable, 500)
                }
            }
        }
    }

    interface PlayableTease {
        val view: View
        fun setPlayer(player: ExoPlayer)
        fun relinquishPlayer()
    }
}
