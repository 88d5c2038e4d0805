/*
 * Holds one GoogleAnalyticsService, built by Retrofit against the Google Analytics host.
 */
package com.ixrotor.android.mln.measurement.dispatcher

import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

object ServiceProvider {
    /**
     * Built once, on first access to the object; the scalars converter reads and writes plain
     * String bodies.
     */
    val service : GoogleAnalyticsService = Retrofit.Builder()
        .addConverterFactory(ScalarsConverterFactory.create())
        .baseUrl("https://www.google-analytics.com")
        .build()
        .create(GoogleAnalyticsService::class.java)
}
