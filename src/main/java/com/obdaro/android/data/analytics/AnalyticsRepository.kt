package com.obdaro.android.data.analytics

import android.content.Context
import com.obdaro.android.data.analytics.model.impl.CustomEventData

/**
 * Interface for a simple analytics integration/trackers.
 * 1. Initialize it according to the initial configuration.
 * 2. Track events.
 * Note: Interface must be initialized before using of any other function.
 */
interface AnalyticsRepository {
    /**
     * Must run before trackEvent; the Firebase implementation drops events until it has.
     */
    fun init(context: Context)
    fun trackEvent(customEvent: CustomEventData)
}
