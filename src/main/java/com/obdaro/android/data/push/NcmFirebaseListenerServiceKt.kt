@file:JvmName("NcmFirebaseListenerServiceKt")

package com.obdaro.android.data.push

/**
 * Keys read from the FCM data map for the message JSON and its attributes JSON.
 */
internal const val kMessage = "message"
internal const val kAttributes = "attrs"

/** minimum time after sound in milliseconds */
internal const val kLastPushSoundMinDelayMs = 30 * 1000
