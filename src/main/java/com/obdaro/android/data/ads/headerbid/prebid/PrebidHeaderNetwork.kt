/*
 * Builds Prebid header-bidding demand for banner and in-stream video slots and returns the results
 * as RxJava Singles. The nested Factory sets the process-wide PrebidMobile settings (account id,
 * bundle name, store URL, server host) and only then builds the network from the config's slot
 * map, so it must run before any fetch. For banners, getBannerSlotId picks a slot by page context,
 * and loadBannerAdWithAdSize builds a BannerAdUnit and hands the caller's AdManagerAdRequest to
 * fetchDemand. For video, getVideoSlotId and createVastRequest return targeting key-values as a
 * map that is empty on every failure.
 */
package com.obdaro.android.data.ads.headerbid.prebid

import com.obdaro.ads.config.HeaderNetworkConfig
import com.obdaro.ads.config.HeaderNetworkConfig.PREBID.PrebidAdSize
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.data.ads.headerbid.HeaderNetwork
import com.obdaro.android.data.ads.mediation.AdManager
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import org.prebid.mobile.BannerAdUnit
import org.prebid.mobile.BannerBaseAdUnit
import org.prebid.mobile.BannerParameters
import org.prebid.mobile.Host
import org.prebid.mobile.InStreamVideoAdUnit
import org.prebid.mobile.PrebidMobile
import org.prebid.mobile.ResultCode
import org.prebid.mobile.Signals
import org.prebid.mobile.TargetingParams
import org.prebid.mobile.VideoParameters
import rx.Single
import timber.log.Timber

class PrebidHeaderNetwork(private val slots: Map<PrebidAdSize, String>) : HeaderNetwork {

    fun loadBannerAdWithAdSize(
            request: AdManagerAdRequest,
            slotId: String?,
            adSizeList: List<AdSize>
    ): Single<AdManagerAdRequest> {
        return when {
            // The size list is checked before the slot id, so an empty list with a null slot
            // reports the size error.
            adSizeList.isEmpty() -> Single.error(RuntimeException("Prebid: Unable to create DFP request with empty ad size list"))
            slotId == null -> Single.error(RuntimeException("Prebid: Unable to create DFP request with empty slotId"))
            else -> {
                // The first size becomes the primary size and the rest are added as extra sizes;
                // for example [320x50, 300x250] gives a 320x50 unit with 300x250 as an additional
                // size.
                val banner = BannerAdUnit(
                        slotId,
                        adSizeList.first().width,
                        adSizeList.first().height
                ).apply {
                    if (adSizeList.size > 1) {
                        adSizeList.drop(1).forEach {
                            addAdditionalSize(it.width, it.height)
                        }
                    }

                    val bannerParameters = BannerParameters().apply {
                        // Declares MRAID 2 and OMID 1 API support in the banner bid request.
                        api = listOf(Signals.Api.MRAID_2, Signals.Api.OMID_1)
                    }

                    setBannerParameters(bannerParameters)
                }

                // The emitted ad unit is swapped for the original request, so callers get back the
                // same request object that fetchDemand was given.
                return createLoader(banner, request).map { request }
            }
        }
    }

    private fun createLoader(adUnit: BannerBaseAdUnit, request: AdManagerAdRequest): Single<BannerBaseAdUnit> {
        return Single.create { subscriber ->
            adUnit.fetchDemand(request) {
                // The callback's result is not inspected, so the Single succeeds after every
                // demand fetch and never errors from this step.
                subscriber.onSuccess(adUnit)
            }
        }
    }

    /**
     * Only the front page, category and article contexts have banner slots; any other context, or
     * a key missing from the map, gives null, which loadBannerAdWithAdSize turns into an error
     * Single.
     */
    fun getBannerSlotId(contextId: ContextId): String? =
            when (contextId) {
                ContextId.FRONT_PAGE -> slots[PrebidAdSize.FRONT_PAGE_BANNER]
                ContextId.CATEGORY -> slots[PrebidAdSize.CATEGORY_BANNER]
                ContextId.ARTICLE -> slots[PrebidAdSize.ARTICLE_BANNER]
                else -> null
            }

    fun getVideoSlotId(): String? = slots[PrebidAdSize.VIDEO]

    fun createVastRequest(
            slotId: String?,
            playerWidth: Int,
            playerHeight: Int
    ): Single<Map<String, String>> {
        Timber.d("Here -> Prebid: createVastRequest")
        // Unlike the banner path, a missing slot gives an empty map rather than an error.
        return if (slotId == null) {
            Timber.d("Here -> Prebid: Unable to create VAST request with empty slotId")
            Single.just(emptyMap())
        } else {
            val adUnit = InStreamVideoAdUnit(
                    slotId,
                    playerWidth,
                    playerHeight
            ).apply {
                setVideoParameters(configureVideoParameters())
            }

            return createVastLoader(adUnit)
        }
    }

    private fun createVastLoader(adUnit: InStreamVideoAdUnit): Single<Map<String, String>> {
        return Single.create { subscriber ->
            adUnit.fetchDemand { resultCode, map ->
                val obj = if (resultCode == ResultCode.SUCCESS) {
                    if (map != null && map.isNotEmpty()) {
                        try {
                            map as Map<String, String>
                        } catch (castException: Exception) {
                            Timber.e(
                                    "Prebid: Failed to cast keysMap to Map<String, String> %s",
                                    adUnit.pbAdSlot
                            )

                            emptyMap()
                        }
                    } else {
                        Timber.e(
                                "Prebid: Fetch demand return null or empty map %s",
                                adUnit.pbAdSlot
                        )

                        emptyMap()
                    }
                } else {
                    Timber.e(
                            "Prebid: Failed to fetch demand for ad unit %s",
                            adUnit.pbAdSlot
                    );

                    emptyMap()
                }

                subscriber.onSuccess(obj)
            }
        }
    }

    private fun configureVideoParameters(): VideoParameters {
        // Asks only for MP4 creatives, placed in-stream, autoplaying with sound, over VAST 2.0.
        return VideoParameters(listOf("video/mp4")).apply {
            placement = Signals.Placement.InStream
            playbackMethod = listOf(
                    Signals.PlaybackMethod.AutoPlaySoundOn
            )
            protocols = listOf(Signals.Protocols.VAST_2_0)
        }
    }

    class Factory : AdManager.HeaderNetworkFactory {
        override fun createHeaderNetwork(headerConfig: HeaderNetworkConfig): HeaderNetwork {
            // Any config that is not PREBID ends in an IllegalArgumentException instead of a
            // network.
            return (headerConfig as? HeaderNetworkConfig.PREBID)
                    ?.let { config ->
                        Timber.i("Prebid: initializing Prebid with with host ${config.host} - ${config.slots.keys}")

                        PrebidMobile.setPrebidServerAccountId(config.accountId)
                        TargetingParams.setBundleName(config.storeId)
                        TargetingParams.setStoreUrl(config.storeUrl)
                        when {
                            // The host match ignores case, so "Rubicon" and "RUBICON" both select
                            // the built-in host; any other value is used as a custom server URL.
                            config.host.lowercase() == "rubicon" -> PrebidMobile.setPrebidServerHost(Host.RUBICON)
                            config.host.lowercase() == "appnexus" -> PrebidMobile.setPrebidServerHost(Host.APPNEXUS)
                            else -> {
                                Host.CUSTOM.setHostUrl(config.host)
                                PrebidMobile.setPrebidServerHost(Host.CUSTOM)
                            }
                        }

                        PrebidHeaderNetwork(config.slots)
                    }
                    ?: throw IllegalArgumentException("Prebid: Unable to create header network from config $headerConfig")
        }
    }
}
