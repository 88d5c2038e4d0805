/*
 * Builds an ad request URL by swapping bracketed macros in a template for URL-encoded app, device,
 * ad-id and targeting values. renderUrl runs each macro regex over the previous result and
 * replaces every occurrence; macros the template lacks are skipped. Latitude and longitude are
 * filled only when the targeting carries a location; otherwise those macros stay in the URL as
 * written.
 */
package com.obdaro.android.data.ads.networks.vast

import android.location.Location
import com.obdaro.android.data.ads.mediation.AdTargeting
import com.obdaro.android.tools.data.LocationUtils
import com.obdaro.android.tools.data.NetworkUtils
import org.threeten.bp.Instant
import java.net.URLEncoder

class AdTag(val baseUrl: String) {
    private val appName: String = encode("SampleApp")
    private val packageId: String = encode("com.example.sampleapp")
    /**
     * The IP address is read once, when the tag is built, not on each render.
     */
    private val ipAddress: String = encode(NetworkUtils.getIPAddress(true))
    fun renderUrl(uuid: String, targeting: AdTargeting): String {
        // Values are URL-encoded first, so '$' and '\', which Regex.replace treats specially in a
        // replacement, arrive as percent escapes.
        var result = RE_APP_NAME.replace(baseUrl, appName)
        result = RE_DEVICE_UA.replace(result, USER_AGENT)
        result = RE_APP_BUNDLE.replace(result, packageId)
        result = RE_IP_ADDR.replace(result, ipAddress)
        result = RE_AD_IDFA.replace(result, encode(uuid))
        result = RE_CATEGORY.replace(result, encode(AdTargeting.sanitize(targeting.categoryName)))
        result = RE_SUBCATEGORY.replace(result, encode(AdTargeting.sanitize(targeting.subcategoryName)))
        result = RE_ID_TYPE.replace(result, "adid")
        // Epoch milliseconds make repeated renders of one tag differ.
        result = RE_CACHEBUSTER.replace(result, Instant.now().toEpochMilli().toString())
        val location: Location? = targeting.location
        if (location != null) {
            // coordinates are reduced to two decimals before being sent
            val obtuseLocation = LocationUtils.fuzLocationToPrecision(location, 2)
            result = RE_LATITUDE.replace(result, encode(obtuseLocation.latitude.toString()))
            result = RE_LONGITUDE.replace(result, encode(obtuseLocation.longitude.toString()))
        }
        return result
    }

    companion object {
        private val USER_AGENT = encode("ExampleAgent/4")
        private val RE_DEVICE_UA = Regex("\\[DEVICE_UA\\]")
        private val RE_APP_NAME = Regex("\\[APP_NAME\\]")
        private val RE_APP_BUNDLE = Regex("\\[APP_BUNDLE\\]")
        private val RE_IP_ADDR = Regex("\\[IP_ADDR\\]")
        private val RE_AD_IDFA = Regex("\\[AD_IDFA\\]")
        private val RE_CATEGORY = Regex("\\[CATEGORY\\]")
        private val RE_SUBCATEGORY = Regex("\\[SUBCATEGORY\\]")
        private val RE_LATITUDE = Regex("\\[LATITUDE\\]")
        private val RE_LONGITUDE = Regex("\\[LONGITUDE\\]")
        private val RE_ID_TYPE = Regex("\\[ID_TYPE\\]")
        private val RE_CACHEBUSTER = Regex("\\[CORRELATOR\\]")
        /**
         * Form encoding in UTF-8: a space becomes '+', so 'a b' turns into 'a+b'.
         */
        private fun encode(value: String): String {
            return URLEncoder.encode(value, "utf-8")
        }
    }
}
