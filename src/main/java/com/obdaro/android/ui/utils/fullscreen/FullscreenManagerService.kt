/*
 * Finds a fullscreen manager that a Context exposes as a system service under this interface's
 * canonical class name, and builds helpers on that lookup. The play listener repeats the lookup on
 * each player state change, so it acts only while its context is still reachable and still answers
 * that name. Manager operations are keyed by a subcat id string.
 */
package com.obdaro.android.ui.utils.fullscreen

import android.content.Context
import android.view.View

import androidx.media3.common.Player

import com.ixrotor.android.mln.kotlin.extensions.WeakRef

interface FullscreenManagerService {
    interface Client{
        fun isRotationAllowed():Boolean
    }
    object Util
    {
        @JvmStatic
        fun getService(context: Context): FullscreenManagerService?
        {
            val wm =   context.getSystemService(SERVICE_NAME)

            // Null, or any other object registered under that name, gives null.
            if (wm is FullscreenManagerService) {
                return wm
            }
            return null
        }
        @JvmField
        val SERVICE_NAME: String = FullscreenManagerService::class.java.canonicalName!!
        @JvmStatic
        fun allowsRotation(item: Any?) : Boolean {
            (item as? Client)?.run {return isRotationAllowed()}
            return false
        }


        @JvmStatic
        fun getWakeScreenOnPlayListener(context: Context, subcat: String): Player.Listener {
            return object : Player.Listener {
                private val contextRef: Context? by WeakRef(context)
                override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                    // The screen stays on only for READY with playWhenReady set; buffering, ended,
                    // idle or paused playback all turn it off.
                    if (playbackState == Player.STATE_READY && playWhenReady) {
                        contextRef?.let { getService(it) }?.keepScreenOn(subcat, true)
                    } else {
                        contextRef?.let { getService(it) }?.keepScreenOn(subcat, false)
                    }
                }
            }
        }

    }
    fun pinViewToDecor(subcatId: String, view: View)
    fun clearPinnedDecorView(subcatId: String)
    fun forcePortraitTillRotate(subcatId: String)
    fun keepScreenOn(subcatId: String, screenOn: Boolean)
    fun canAutoPlay(subcatId: String): Boolean
    val isFullscreen: Boolean
    val orientation: Int
    val isEnabled: Boolean
    fun useRotationSensors(subcatId: String, useSensor:Boolean = true)
    fun setFullscreenUiFlags(subcatId:String, fullscreen: Boolean)
}
