/*
 * Lazily builds one Retrofit client on first access to api, using Gson to parse JSON replies into
 * VersionResponse.
 */
package com.obdaro.android.ui.update

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitInstance {
    private const val BASE_URL = "https://update-api.example"

    /**
     * Lazy initialization is synchronized by default.
     */
    val api: UpdateApi by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(UpdateApi::class.java)
    }
}
