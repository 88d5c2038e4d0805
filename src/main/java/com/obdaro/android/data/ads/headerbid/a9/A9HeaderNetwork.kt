/*
 * Fetches A9 header bids for banner, medium-rectangle and video slots and turns the responses into
 * Ad Manager request data or VAST custom parameters. Each public method maps requested sizes to
 * slot UUIDs from the config map and attaches the privacy string as pub settings. It then calls
 * createLoader, which wraps the callback-based DTBAdRequest.loadAd in an RxJava Single with a
 * three-second timeout. Every public method recovers from errors (no matching slot, no fill, SDK
 * error, timeout) with an empty or unchanged result. Factory configures the global AdRegistration
 * SDK before building the network, holding only a weak reference to the application context.
 */
package com.obdaro.android.data.ads.headerbid.a9

import android.content.Context
import com.amazon.device.ads.AdError
import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.amazon.device.ads.DTBAdUtil
import com.amazon.device.ads.MRAIDPolicy
import com.obdaro.ads.config.HeaderNetworkConfig
import com.obdaro.android.data.ads.headerbid.HeaderNetwork
import com.obdaro.android.data.ads.mediation.AdManager
import com.obdaro.android.data.ads.mediation.AdUtils
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import org.json.JSONObject
import rx.Single
import rx.SingleSubscriber
import timber.log.Timber
import java.util.concurrent.TimeUnit

/**
 * Header network wrapper for A9
 */
class A9HeaderNetwork(private val slots: Map<HeaderNetworkConfig.A9.AdSize, String>) : HeaderNetwork {

    /**
     * Only sizes equal to AdSize.BANNER or AdSize.MEDIUM_RECTANGLE that also have a configured
     * slot become DTBAdSizes; all others are skipped. For example, [BANNER, LEADERBOARD] with only
     * a BANNER slot yields a single 320x50 A9 size. If nothing matches, createLoader errors and
     * the caller gets a blank builder.
     */
    fun createDfpRequest(context: Context, adSizeList: Iterable<com.google.android.gms.ads.AdSize>): Single<AdManagerAdRequest.Builder> {
        val pubSettings = JSONObject().apply {
            //Tell A9 our custom privacy settings
            put(AdUtils.a9PrivacyKey, AdUtils.getA9PrivacyString(context))
        }

        val dtbAdSizeList = mutableListOf<DTBAdSize>()
        for (adSize in adSizeList) {
            val slotUUID = when {
                adSize == com.google.android.gms.ads.AdSize.BANNER -> slots[HeaderNetworkConfig.A9.AdSize.BANNER]
                adSize == com.google.android.gms.ads.AdSize.MEDIUM_RECTANGLE -> slots[HeaderNetworkConfig.A9.AdSize.RECTANGLE]
                else -> null
            }
            slotUUID?.also { slotUUID ->
                DTBAdSize(adSize.width,adSize.height,slotUUID).also { dtbAdSize ->
                    dtbAdSize.setPubSettings(pubSettings)
                    dtbAdSizeList.add(dtbAdSize)
                }
            }
        }

        return createLoader(context, dtbAdSizeList.toTypedArray())
            .map { DTBAdUtil.createAdManagerAdRequestBuilder(it) }
            .onErrorReturn { AdManagerAdRequest.Builder() }
    }

    /**
     * Unlike the builder overload, this one fills the caller's own request. On success
     * loadDTBParams copies the bid data into it; on any error the same request object comes back
     * untouched.
     */
    fun createDfpRequest(context: Context, request:AdManagerAdRequest, adSizeList: Iterable<com.google.android.gms.ads.AdSize>): Single<AdManagerAdRequest> {
        val pubSettings = JSONObject().apply {
            //Tell A9 our custom privacy settings
            put(AdUtils.a9PrivacyKey, AdUtils.getA9PrivacyString(context))
        }

        val dtbAdSizeList = mutableListOf<DTBAdSize>()
        for (adSize in adSizeList) {
            val slotUUID = when {
                adSize == com.google.android.gms.ads.AdSize.BANNER -> slots[HeaderNetworkConfig.A9.AdSize.BANNER]
                adSize == com.google.android.gms.ads.AdSize.MEDIUM_RECTANGLE -> slots[HeaderNetworkConfig.A9.AdSize.RECTANGLE]
                else -> null
            }
            slotUUID?.also { slotUUID ->
                DTBAdSize(adSize.width, adSize.height,slotUUID).also { dtbAdSize ->
                    dtbAdSize.setPubSettings(pubSettings)
                    dtbAdSizeList.add(dtbAdSize)
                }
            }
        }

        return createLoader(context, dtbAdSizeList.toTypedArray())
            .map {
                DTBAdUtil.loadDTBParams(request, it)
                Timber.d("Ads -> a9: copying A9 response to request")
                request
            }.onErrorReturn {
                Timber.d("Ads -> a9: error loading A9 response")
                request
            }
    }

    fun createVastRequest(context:Context, playerWidth:Int, playerHeight:Int): Single<Map<String,String>> {
        // Without a VIDEO_PLAY slot this returns an empty map at once and never contacts A9.
        val vastSlotUUID = slots[HeaderNetworkConfig.A9.AdSize.VIDEO_PLAY] ?: return Single.just(emptyMap())
        val pubSettings = JSONObject().apply {
            //Tell A9 our custom privacy settings
            put(AdUtils.a9PrivacyKey, AdUtils.getA9PrivacyString(context))
        }
        val videoAdSize = DTBAdSize.DTBVideo(playerWidth, playerHeight, vastSlotUUID).apply {
            setPubSettings(pubSettings)
        }
        // The response's default video custom params become the result; failures yield an empty
        // map, so callers can always merge the result into their VAST request.
        return createLoader(context, arrayOf(videoAdSize))
            .map { it.defaultVideoAdsRequestCustomParams }
            .onErrorReturn { emptyMap() }
    }

    private fun createLoader(context: Context, dtbAdSizeList: Array<DTBAdSize>): Single<DTBAdResponse> {
        // An empty size array is turned into an error rather than a request, so the no-slot case
        // flows through the same onErrorReturn fallbacks as a failed auction.
        if (dtbAdSizeList.isEmpty()) {
            return Single.error(
                    RuntimeException("No SlotUUIDs found for request")
            )
        }
        val request = DTBAdRequest(context).apply {
            setSizes(*dtbAdSizeList)
        }

        // If neither callback fires within three seconds the Single fails with a timeout, which
        // the public methods turn into their fallback values, bounding how long ad loading waits
        // on A9.
        return Single.create(Loader(request)).timeout(3,TimeUnit.SECONDS)
    }


    /**
     * loadAd runs inside call, so nothing is sent until subscription and each new subscription
     * starts a separate A9 request.
     */
    private class Loader(val request: DTBAdRequest) : Single.OnSubscribe<DTBAdResponse> {
        override fun call(subscriber: SingleSubscriber<in DTBAdResponse>) {
            request.loadAd(object : DTBAdCallback{
                override fun onSuccess(response: DTBAdResponse) {
                    Timber.v("A9 Header bid returned FILLED")
                    subscriber.onSuccess(response)
                }

                override fun onFailure(error: AdError) {
                    // NO_FILL is logged at verbose level and other codes as warnings, but both
                    // reach the subscriber as the same RuntimeException.
                    if (error.code == AdError.ErrorCode.NO_FILL) {
                        Timber.v("A9 Header bid returned NO_FILL")
                    } else {
                        Timber.w("A9 Header bid error [%s] %s", error.code, error.message)
                    }
                    subscriber.onError(RuntimeException(error.message))
                }

            })
        }
    }

    class Factory(context: Context) : AdManager.HeaderNetworkFactory {

        /**
         * The application context is held through a weak reference, so contextRef can be null once
         * it has been collected.
         */
        private val contextRef by WeakRef(
                context.applicationContext
        )

        override fun createHeaderNetwork(headerConfig: HeaderNetworkConfig): HeaderNetwork {
            // Any config other than HeaderNetworkConfig.A9 is rejected with an exception.
            if (headerConfig !is HeaderNetworkConfig.A9) {
                throw IllegalStateException(
                        "Unable to create a9 header network from config $headerConfig"
                )
            }

            val appContext = contextRef ?: throw IllegalStateException(
                "Unable to initialize a9 network after context has been GCed"
            )
            Timber.i("Initializing A9 (debug=false) with platformUUID ${headerConfig.platformUuid} ${headerConfig.slots.keys}")
            // These AdRegistration calls set static SDK state, so they affect every A9 request in
            // the process and not just the network returned here.
            AdRegistration.getInstance(headerConfig.platformUuid, appContext)
            AdRegistration.enableLogging(false)
            AdRegistration.enableTesting(false)
            AdRegistration.useGeoLocation(true)
            AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM)
            AdRegistration.setMRAIDSupportedVersions(arrayOf("1.0", "2.0", "3.0"))

            return A9HeaderNetwork(headerConfig.slots)
        }

    }
}
