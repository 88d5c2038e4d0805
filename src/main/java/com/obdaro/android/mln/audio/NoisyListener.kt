/*
 * Pauses playback through AudioService.Control when the system broadcasts that audio is becoming
 * noisy. register and unregister use a flag so that unregistering twice, or before registering,
 * only logs a warning and never calls the platform.
 */
package com.obdaro.android.mln.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Build

import timber.log.Timber

/**
 * Handles the noisy event
 */
class NoisyListener : BroadcastReceiver() {

    private val intentFilter = IntentFilter().apply {
        addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
    }

    /**
     * Set before the platform call. Only this class can change it.
     */
    var isRegistered: Boolean = false
        private set

    fun register(context: Context) {
        isRegistered = true
        // On API 33 and up, the receiver is registered as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(this, intentFilter)
        }
    }

    fun unregister(context: Context) {
        if (!isRegistered) {
            Timber.w("Attempting to unregister NoisyListener while unregistered %s", this)
        } else {
            // A failure from unregisterReceiver is logged, not thrown. The flag below is cleared
            // either way.
            runCatching {
                context.unregisterReceiver(this)
            }.onFailure {
                Timber.d("Failed to unregister noisy listener : %s", it.message)
            }
        }
        isRegistered = false
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (null == intent) {
            Timber.w("Received a null broadcast intent")
            return
        }
        if (null == context) {
            Timber.w("Received a broadcast without an context in it")
            return
        }
        // The filter admits only this action. The check still guards against any other intent.
        if (intent.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
            AudioService.Control.pause(context)
        }
    }
}
