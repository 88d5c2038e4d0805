package com.obdaro.android.mln.application

import android.os.Bundle
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import timber.log.Timber

/**
 * App interface for activities whose topic channels can be subscribed by other activities
 * via an intent.
 * <br>
 * You can register to a topic channel from an intent with the
 * [CrossSubscribableActivity.EXTRA_CROSS_SUBSCRIBE_ID]
 *
 */
abstract class CrossSubscribableActivity : ExpirableActivity() {
    /**
     * Our cross subscribe id (if given).
     */
    private var crossSubscribeId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isFinishing) return

        // Stored requests are retried on every creation; channels still unknown to the topic
        // manager stay queued.
        val topicManager = ModuleManager.pushModule.pushManager.topicManager
        val sharedPreferences = AppStateManager.getSharedPreferences(this)
        val requestedTopics = Persistence.getDeferredRegistrationRequests(sharedPreferences)

        val backLog = LinkedHashSet<String>()
        for (storedId in requestedTopics) {
            Timber.d("Found storedId:%s", storedId)
            if (topicManager.isTrackingChannel(storedId)) {
                Timber.d("Subscribing to storedId:%s", storedId)
                topicManager.setSubscribed(storedId, true)
            } else {
                Timber.d("Still unable to subscribe to storedId:%s", storedId)
                backLog.add(storedId)
            }
        }
        // The store is cleared when every stored ID subscribed. Otherwise it is cleared and only
        // the leftover IDs are requested again.
        if (backLog.isNotEmpty()) {
            Timber.d("Storing unregisterable ids.")
            Persistence.clearDeferredRegisterRequests(sharedPreferences)
            backLog.forEach { name -> Persistence.requestDeferredRegister(sharedPreferences, name) }
        } else {
            Timber.d("Registered all stored channels. Clearing store.")
            Persistence.clearDeferredRegisterRequests(sharedPreferences)
        }

        // Handled after the backlog pass, so an ID that cannot subscribe yet is queued for the
        // next creation, not this one.
        crossSubscribeId = intent.getStringExtra(EXTRA_CROSS_SUBSCRIBE_ID);
        crossSubscribeId?.let {
            if (topicManager.isTrackingChannel(it)) {
                Timber.d("Cross subscribing to channel:$crossSubscribeId")
                topicManager.setSubscribed(it, true)
            } else {
                Timber.d("Manager doesn't know of topic:$crossSubscribeId. Storing for later.")
                Persistence.requestDeferredRegister(sharedPreferences, crossSubscribeId!!)
            }
        }
    }

    companion object {
        private const val TAG = "CrossSubscribableActivity"

        /**
         * Set the TopicChannel ID that this application should attempt to subscribe
         * to when this activity is instantiated.
         */
        @JvmField
        val EXTRA_CROSS_SUBSCRIBE_ID = "$TAG.EXTRA_CROSS_SUBSCRIBE_ID"
    }

}
