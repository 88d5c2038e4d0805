/*
 * clearPushIntent builds the explicit broadcast that a notification carries with the push type and
 * title. onReceive accepts only that action, reads the type back, logs the title and clears that
 * type's summary.
 */
package com.obdaro.android.ui.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.obdaro.android.data.push.MLNPushNotification
import com.obdaro.android.data.push.data.PushType
import timber.log.Timber

/**
 * Receives the delete intent of a push notification: dismissing a push clears the summary its
 * type is grouped under.
 */
class MLNReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action reaching this receiver is ignored.
        if (intent.action != ACTION_CLEAR_PUSH) {
            return
        }
        // A missing extra, or one that is not a PushType, ends the receive without clearing
        // anything.
        val pushType = intent.getSerializableExtra(EXTRA_PUSH_TYPE) as? PushType ?: return
        Timber.d("Push dismissed: %s (%s)", intent.getStringExtra(EXTRA_TITLE), pushType)
        MLNPushNotification.clearSummary(context, pushType)
    }

    companion object {
        private const val TAG = "MLNReceiver"
        const val ACTION_CLEAR_PUSH = "$TAG.ACTION_CLEAR_PUSH"
        private const val EXTRA_PUSH_TYPE = "$TAG.EXTRA_PUSH_TYPE"
        private const val EXTRA_TITLE = "$TAG.EXTRA_TITLE"

        /**
         * Exposed as a static method so Java callers can build the intent without the companion.
         * The title is used only in the log line.
         */
        @JvmStatic
        fun clearPushIntent(context: Context, pushType: PushType, title: String?): Intent =
            Intent(context, MLNReceiver::class.java)
                .setAction(ACTION_CLEAR_PUSH)
                .putExtra(EXTRA_PUSH_TYPE, pushType)
                .putExtra(EXTRA_TITLE, title)
    }
}
