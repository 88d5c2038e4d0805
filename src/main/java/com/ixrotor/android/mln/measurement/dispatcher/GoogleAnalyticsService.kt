package com.ixrotor.android.mln.measurement.dispatcher

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The Measurement Protocol endpoint that takes several hits in one request, one hit's parameters
 * per line.
 */
interface GoogleAnalyticsService {

    @POST("/batch")
    fun batch(@Body hits: String): Call<String>
}
