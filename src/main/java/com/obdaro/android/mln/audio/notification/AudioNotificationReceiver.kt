/*
 * Listens for broadcasts whose action is in a fixed list and passes each matching action name to a
 * listener. The owner calls connect to register with a Context and disconnect to unregister. From
 * Android 13 (API 33) registration uses RECEIVER_NOT_EXPORTED, so other apps cannot send these
 * actions to it.
 */
package com.obdaro.android.mln.audio.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import timber.log.Timber

class AudioNotificationReceiver(listener: Listener, private val actions: List<String>) :
    BroadcastReceiver() {
    private val intentFilter = IntentFilter()
    private val listener: Listener? by WeakRef(listener)

    interface Listener {
        /**
         * reported when the user requests an action
         */
        fun onAction(name: String)
    }

    init {
        for (action in actions) {
            intentFilter.addAction(action)
        }
    }

    fun connect(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(this, intentFilter)
        }
    }

    /**
     * unregisterReceiver throws if the receiver is not registered, so calling disconnect twice, or
     * without connect, only logs a warning.
     */
    fun disconnect(context: Context) {
        try {
            context.unregisterReceiver(this)
        } catch (t: Throwable) {
            Timber.w("Error when attempting to unregister MediaReceiver: ${t.message}")
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        val action = intent?.action

        // The action is checked again against the list, so a broadcast without an action or with
        // an unlisted one is logged and dropped.
        if (action != null && action in actions) // We have a valid action - notify the listener
            listener?.onAction(action)
        else {
            Timber.w("Ignoring unknown action $action")
        }
    }
}
