package com.obdaro.mlndata.compliance.geoip

import com.obdaro.mlndata.compliance.Compliance
import com.obdaro.mlndata.network.OkNetwork
import com.obdaro.mlndata.network.util.OkUtil
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import okhttp3.HttpUrl
import rx.Observable
import timber.log.Timber

/**
 * Builds the lookup from the GEOIP_SERVICE_CONFIG setting, a JSON object naming the service's
 * host, e.g. {"host": "geo.example"}.
 */
object GeoIpLookupFactory {

    private data class Config(@Expose @SerializedName("host") val host: String?)

    private data class Answer(@Expose @SerializedName("compliance") val compliance: List<String>?)

    /**
     * Null when the setting is not a JSON object with a host.
     */
    @JvmStatic
    fun create(network: OkNetwork, settingValue: String): GeoIpLookup? {
        val host = try {
            OkUtil.gson().fromJson(settingValue, Config::class.java)?.host
        } catch (e: Exception) {
            Timber.w(e, "GeoIP: unreadable service config %s", settingValue)
            null
        }
        if (host.isNullOrBlank()) return null
        val url = HttpUrl.Builder()
            .scheme("https")
            .host(host)
            .addPathSegments("geoip/v1/lookup")
            .build()
            .toString()
        return ServiceLookup(network, url)
    }

    private class ServiceLookup(private val network: OkNetwork, private val url: String) : GeoIpLookup {
        override fun lookupComplianceAreas(): Observable<Compliance> =
            network.getUrl(url)
                .compose(OkUtil.responseAsType(Answer::class.java))
                .map { answer -> toCompliance(answer.compliance.orEmpty()) }
                .onErrorReturn { error ->
                    Timber.w(error, "GeoIP: lookup at %s failed", url)
                    Compliance.UNKNOWN
                }
                .first()
    }

    /**
     * "ccpa" among the areas gives CCPA, no area at all gives NONE, anything else UNKNOWN.
     */
    private fun toCompliance(areas: List<String>): Compliance = when {
        areas.any { it.equals("ccpa", ignoreCase = true) } -> Compliance.CCPA
        areas.isEmpty() -> Compliance.NONE
        else -> Compliance.UNKNOWN
    }
}
