package com.obdaro.ads.config.data.headerbid

import com.google.gson.annotations.Expose

/**
 * Object to parse the prebid json fields for android
 */
internal data class PreBidData(
    @Expose
    val account_id: String?,
    @Expose
    val host: String?,
    @Expose
    val store_id: String?,
    @Expose
    val store_url: String?,
    @Expose
    val slots: Map<String, String>?
)
