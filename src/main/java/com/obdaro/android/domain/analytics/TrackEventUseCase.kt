/*
 * Forwards analytics events to FirebaseAnalyticsRepository: the invoke operator lets callers write
 * useCase(data), and repositorySetup hands a Context to the repository's init.
 */
package com.obdaro.android.domain.analytics

import android.content.Context

import com.obdaro.android.data.analytics.impl.FirebaseAnalyticsRepository
import com.obdaro.android.data.analytics.model.impl.CustomEventData

import javax.inject.Inject

class TrackEventUseCase @Inject constructor() {


    operator fun invoke(customEventData: CustomEventData) {
        FirebaseAnalyticsRepository.trackEvent(customEventData)
    }

    fun repositorySetup(context: Context) {
        FirebaseAnalyticsRepository.init(context)
    }
}
