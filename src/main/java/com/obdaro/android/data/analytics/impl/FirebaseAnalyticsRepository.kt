package com.obdaro.android.data.analytics.impl

import android.os.Bundle
import com.obdaro.android.data.analytics.AnalyticsRepository
import com.obdaro.android.data.analytics.mapper.FirebaseEventMapper
import com.obdaro.android.data.analytics.model.impl.AppOpenEventData
import com.obdaro.android.data.analytics.model.impl.CustomEventData
import com.google.firebase.analytics.FirebaseAnalytics
import android.content.Context
import timber.log.Timber

/**
 * [AnalyticsRepository] implementation providing Firebase integration
 * for a simple analytics tracker.
 *
 * USAGE:
 * 1. Call [FirebaseAnalyticsRepository.init] to initialize it according to initial configurations.
 * 2. Call [FirebaseAnalyticsRepository.trackEvent] in order to log an event
 */
object FirebaseAnalyticsRepository : AnalyticsRepository {

    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private lateinit var appName: String

    override fun init(context: Context) {
        Timber.d("Firebase Analytics: Initializing FirebaseAnalytics")
        // Kept separately because it is added to every event's parameters, not only set as a user
        // property.
        appName = "SampleApp" // appName value is passed to every tracking action
        firebaseAnalytics = FirebaseAnalytics.getInstance(context)

        firebaseAnalytics.setUserProperty("app_name", "SampleApp")
        firebaseAnalytics.setUserProperty("app_id", "3126")

        // This setup will manage application's sessions
        firebaseAnalytics.setSessionTimeoutDuration(600000)

    }

    /**
     * Logs the given custom event; app open events are additionally logged as a dedicated open event.
     *
     * @param customEvent The event to be tracked.
     */
    override fun trackEvent(customEvent: CustomEventData) {
        // Events sent before init are logged as a warning and dropped, not queued.
        if (!::firebaseAnalytics.isInitialized) {
            Timber.w("Firebase Analytics: FirebaseAnalytics is not initialized yet")
            return
        }
        val pair = getLogEventDate(customEvent)
        val logEvent = pair.first
        val params = Bundle().apply {
            putString("app_name", appName)
            // Mapper parameters are applied after app_name, so the mapper can overwrite it.
            pair.second(this)
        }
        firebaseAnalytics.logEvent(logEvent, params)
        Timber.d("Firebase Analytics: Event tracked $logEvent ${customEvent.toString()}")
        // Special case for tracking app open-events
        if (customEvent !is AppOpenEventData) return
        Timber.d("Firebase Analytics: Tracking custom app open events")
        val openLogEvent = FirebaseEventMapper.mapDedicatedOpenEvent(customEvent)
        val openEventParams = Bundle().apply {
            putString("app_name", appName)
            openLogEvent.second(this)
        }
        firebaseAnalytics.logEvent(openLogEvent.first, openEventParams)
        Timber.d("Firebase Analytics: Event tracked ${openLogEvent.first} ${customEvent.openToName}")
    }

    // Build LogEvent and appropriate parameters
    private fun getLogEventDate(data: CustomEventData): Pair<String, Bundle.() -> Unit> {
        return FirebaseEventMapper.mapEventToLogEvent(data)
    }

}
