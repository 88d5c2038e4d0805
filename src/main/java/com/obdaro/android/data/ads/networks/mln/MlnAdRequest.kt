/*
 * Builds the URLs for an ad request, an impression and a click by filling placeholder tokens in a
 * base URL with this request's values. create copies the app id and the targeting into a request.
 * Each of the three public URL methods calls createUrl, which fills the placeholders they all
 * share. The impression and click methods then pass an extra step that fills their own tokens.
 */
package com.obdaro.android.data.ads.networks.mln

import com.obdaro.android.data.ads.mediation.AdTargeting
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.mlndata.network.ModifiableURL

/**
 * Represents a request to make to Mln for an ad.
 */
data class MlnAdRequest(
    val appId: String,
    val adType: String,

    val latitude: String?,
    val longitude: String?,

    val categoryId: String,
    val subcategoryId: String
) {

    companion object {

        /**
         * A targeting with no location gives null latitude and longitude, which createUrl later
         * sends as "-999".
         */
        fun create(targeting: AdTargeting, adType: MlnAdType): MlnAdRequest {
            return MlnAdRequest(
                AppStateManager.appId, adType.id,
                targeting.location?.latitude?.toString(),
                targeting.location?.longitude?.toString(),
                targeting.categoryId, targeting.subcategoryId
            )
        }
    }

    fun requestUrl(baseUrl: String): String {
        return this.createUrl(baseUrl)
    }

    fun impressionUrl(baseUrl: String, adId: String): String {
        // The ad id is filled after the shared placeholders, on the same parsed URL.
        return this.createUrl(baseUrl) { url ->
            url.replaceFirstMatchingValue("_AD_ID_", adId)
        }
    }

    fun clickUrl(baseUrl: String, adId: String): String {
        return this.createUrl(baseUrl) { url ->
            url.replaceFirstMatchingValue("_AD_ID_", adId)
            // The click type token is always filled with "0".
            url.replaceFirstMatchingValue("_CLICK_TYPE_ID_", "0")
        }
    }

    // region Private Methods

    private fun createUrl(
        baseUrl: String,
        config: ((url: ModifiableURL) -> Unit)? = null
    ): String {
        // If the base URL can't be parsed, createUrl throws IllegalStateException instead of
        // returning a partly filled URL.
        val urlString = ModifiableURL.parse(baseUrl)?.apply {
            replaceFirstMatchingValue("_APP_ID_", this@MlnAdRequest.appId)
            replaceFirstMatchingValue("_DEVICE_TYPE_ID_", "1")
            replaceFirstMatchingValue("_AD_TYPE_ID_", this@MlnAdRequest.adType)
            // A missing coordinate is sent as "-999". For example, a request with no location puts
            // "-999" in both _LATITUDE_ and _LONGITUDE_.
            replaceFirstMatchingValue("_LATITUDE_", this@MlnAdRequest.latitude ?: "-999")
            replaceFirstMatchingValue("_LONGITUDE_", this@MlnAdRequest.longitude ?: "-999")
            replaceFirstMatchingValue("_CATEGORY_ID_", this@MlnAdRequest.categoryId)
            replaceFirstMatchingValue("_SUBCATEGORY_ID_", this@MlnAdRequest.subcategoryId)
            replaceFirstMatchingValue("_WS_VERSION_", "4")
        } ?: throw IllegalStateException("Unable to parse url $baseUrl")

        // config runs after the shared fills and changes the same ModifiableURL, so its changes
        // appear in the string returned below.
        config?.invoke(urlString)

        return urlString.toString()
    }

    // endregion
}
