/*
 * Builds Google Ad Manager ad requests and hands out request objects for banner, stream, app-open
 * and mixed placements. Factory reads app settings and the network config to assemble an Advice of
 * app-wide targeting values. It also picks optional A9 and Prebid header networks and wires them,
 * with the Advice, into one RequestBuilder that every request object of this network shares.
 * RequestBuilder returns AdManagerAdRequest values as Rx Singles; header-bidding calls pass a
 * request through A9 or Prebid, or return it unchanged when that network is absent. Each create
 * method returns null for a ContextId it does not serve.
 */
package com.obdaro.android.data.ads.mediation.gam

import android.content.Context
import android.os.Bundle

import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.AdNetworkParameter
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.data.ads.headerbid.HeaderNetwork
import com.obdaro.android.data.ads.headerbid.a9.A9HeaderNetwork
import com.obdaro.android.data.ads.headerbid.prebid.PrebidHeaderNetwork
import com.obdaro.android.data.ads.mediation.AdManager
import com.obdaro.android.data.ads.mediation.AdNetwork
import com.obdaro.android.data.ads.mediation.AdRequest
import com.obdaro.android.data.ads.mediation.AdTargeting
import com.obdaro.android.data.ads.mediation.AdUtils
import com.obdaro.android.data.ads.mediation.SegmentationManager
import com.obdaro.android.mln.application.user.UserID
import com.obdaro.mlndata.content.SettingRetriever
import com.obdaro.mlndata.content.util.RxDataUtils
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.admanager.AdManagerAdRequest

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

import rx.Single

import timber.log.Timber

/**
 * Routes each ContextId to a request type; timeOut, adUnitId and requestBuilder are shared by
 * every request it creates.
 */
internal class GamAdNetwork(
    private val adUnitId: String
    , private val templateId: String?
    , private val rotationDelay: Int
    , private val timeOut: Int
    , private val requestBuilder: RequestBuilder) : AdNetwork.Banner, AdNetwork.AppOpen, AdNetwork.Stream, AdNetwork.MixedMode {

    /**
     * attachAdId and attachLocation gate user-ID and location targeting; a null a9 or prebid turns
     * the matching header-bid step into a passthrough.
     */
    internal class RequestBuilder internal constructor(private val attachAdId: Boolean
                                                       , private val attachLocation: Boolean
                                                       , private val advice: Advice
                                                       , private val siteDomain: String?
                                                       , private val a9: A9HeaderNetwork?
                                                       , private val prebid: PrebidHeaderNetwork?) {

        /**
         * Either branch builds nothing until subscription; the ID branch waits for the
         * asynchronous ID lookup, and defer keeps the other branch lazy too.
         */
        fun createRequest(context: Context, targeting: AdTargeting): Single<AdManagerAdRequest> {
            //If the user has enabled ID attachment, fetch it from the ID store and attach it
            return if (this.attachAdId)
                // The resolved ID reaches buildRequest, which sends it under the "maid" targeting
                // key.
                UserID.resolveId(context, true)
                    .map { uuid -> buildRequest(AdManagerAdRequest.Builder(), context, advice, targeting, uuid) }
            else
            // If not, just build the ad request right away
                Single.defer { Single.just(buildRequest(AdManagerAdRequest.Builder(), context, advice, targeting)) }
        }

        /**
         * Starts from an A9-prepared builder when a9 exists, otherwise a blank builder, then adds
         * the same targeting as createRequest.
         */
        fun createRequestWithA9(context: Context, targeting: AdTargeting, adSizeList: List<AdSize>): Single<AdManagerAdRequest> {
            // Deferred so the blank builder is created per subscription rather than once at call
            // time.
            val builderSingle = a9?.createDfpRequest(context, adSizeList) ?: Single.defer { Single.just(AdManagerAdRequest.Builder()) }
            return if (this.attachAdId)
                // zip builds the request only after both the ID and the builder have emitted, and
                // fails if either source fails.
                Single.zip(UserID.resolveId(context, true), builderSingle,
                    { uuid, builder -> buildRequest(builder, context, advice, targeting, uuid) })
            else
                builderSingle.map { builder -> buildRequest(builder, context, advice, targeting) }
        }

        /**
         * Works on an already built request; with no a9 the same request object is emitted
         * unchanged.
         */
        fun createRequestWithA9(context: Context, request: AdManagerAdRequest, adSizeList: List<AdSize>): Single<AdManagerAdRequest> {
            return a9?.createDfpRequest(context, request, adSizeList) ?: Single.defer {
                Timber.d("Ads -> a9: Single deffered a9 instance = $a9")
                Single.just(request)
            }
        }

        /**
         * With no prebid, slotUUID is null and the deferred fallback emits the request unchanged.
         */
        fun createRequestWithPrebid(contextId: ContextId, request: AdManagerAdRequest, adSizeList: List<AdSize>): Single<AdManagerAdRequest> {
            val slotUUID = prebid?.getBannerSlotId(contextId);
            return prebid?.loadBannerAdWithAdSize(request, slotUUID, adSizeList) ?: Single.defer {
                Timber.d("Ads -> Prebid: Single deffered prebid instance = $prebid")
                Single.just(request)
            }
        }

        /**
         * Content URL rule: a non-blank adTargeting.contentUrl wins; otherwise, with siteDomain d
         * and subcategory s, it becomes "site:d s"; if neither gives a non-blank string, no
         * content URL is set.
         */
        private fun buildRequest(adBuilder: AdManagerAdRequest.Builder, context: Context, advice: Advice, adTargeting: AdTargeting, uuid: String? = null): AdManagerAdRequest {
            if (uuid != null)
                adBuilder.addCustomTargeting(GOOGLE_USER_AD_KEY, uuid)

            // Location keys are added only when the flag is on and the targeting actually carries
            // a location.
            if (attachLocation) {
                adTargeting.location?.apply {
                    adBuilder.addCustomTargeting(LATITUDE_KEY, latitude.toString())
                    adBuilder.addCustomTargeting(LONGITUDE_KEY, longitude.toString())
                }
            }

            //Determine and attach the googleRDP value to the ad reqeust
            val googleRDPValue = AdUtils.getGoogleRDPValue(context)
            // One RDP value is stored under both AdUtils.googleRDPKey and "npa" and passed as
            // AdMob network extras.
            val bundle = Bundle()
            bundle.putInt(AdUtils.googleRDPKey, googleRDPValue)
            bundle.putInt("npa", googleRDPValue)
            adBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, bundle)

            // Advice fields hold "Unknown" when a setting was missing, so these keys are always
            // sent; category names pass through AdTargeting.sanitize.
            adBuilder.addCustomTargeting(DMA_KEY, advice.appDMA)
                .addCustomTargeting(POSTAL_CODE_KEY, advice.postalCode)
                .addCustomTargeting(APP_NAME_KEY, advice.appName)
                .addCustomTargeting(APP_ID_KEY, advice.appId)
                .addCustomTargeting(CATEGORY_NAME, AdTargeting.sanitize(adTargeting.categoryName))
                .addCustomTargeting(SUBCATEGORY_NAME, AdTargeting.sanitize(adTargeting.subcategoryName))

            //Grab segments
            for (segment in advice.segments) {
                // Segments come from the SegmentationManager built in Factory and are added after
                // the fixed keys.
                adBuilder.addCustomTargeting(segment.key, segment.value)
            }

            //Ads content url for context aware ads
            (adTargeting.contentUrl?.takeIf { !it.isBlank() }
                ?: siteDomain?.let {
                    "site:${it} ${adTargeting.subcategoryName}"
                }).takeIf { !it.isNullOrBlank() }?.let(adBuilder::setContentUrl)

            // Per-request pairs from adTargeting.advice are added last, after all other targeting.
            for ((key, value) in adTargeting.advice) {
                adBuilder.addCustomTargeting(key, value)
            }


            return adBuilder.build()
        }

        /**
         * Custom targeting key names sent with every request.
         */
        companion object {
            private const val GOOGLE_USER_AD_KEY = "maid"
            private const val DMA_KEY = "appDMA"
            private const val POSTAL_CODE_KEY = "postalCode"
            private const val APP_NAME_KEY = "appName"
            private const val APP_ID_KEY = "appId"
            private const val CATEGORY_NAME = "category"
            private const val SUBCATEGORY_NAME = "subcategory"
            private const val LATITUDE_KEY = "lat"
            private const val LONGITUDE_KEY = "long"
        }
    }

    /**
     * App-wide targeting values, built once per network in Factory and reused for every request.
     */
    internal data class Advice(val appDMA: String,
                          val postalCode: String,
                          val appName: String,
                          val appId: String,
                          val segments: List<SegmentationManager.Segment>) {
        companion object {
            /**
             * Placeholder used by Factory when a setting is absent.
             */
            const val UNKNOWN_VALUE = "Unknown"
        }
    }

    /**
     * Turns a config plus the available header networks into a GamAdNetwork, reading targeting
     * values from settings at creation time.
     */
    internal class Factory(private val settings: SettingRetriever) : AdManager.NetworkFactory {

        override fun createNetwork(networkConfig: AdNetworkConfig, headerNetworks: Map<String, HeaderNetwork>): AdNetwork {
            // Only DFP configs are accepted; any other config type throws IllegalStateException
            // via error().
            val dfpConfig = (networkConfig as? AdNetworkConfig.DFP)
                ?: error("Unable to create DFP network from config $networkConfig")
            // Both flags parse a string setting as a boolean, default to false, and only configure
            // SegmentationManager.
            val ncAbSeg = settings.getSettingForKey("SETTING_NC_AB_SEG", RxDataUtils.STRING_AS_BOOLEAN).or(false)
            val adomikGroups = settings.getSettingForKey("SETTING_ADOMIK_GROUPS", RxDataUtils.STRING_AS_BOOLEAN).or(false)
            val segMan = SegmentationManager(ncAbSeg,adomikGroups)
            val appDMA = settings.getSettingForKey("DMA").or(Advice.UNKNOWN_VALUE)
            val postalCode = settings.getSettingForKey("DEFAULT_ZIPCODE").or(Advice.UNKNOWN_VALUE)
            val appName = settings.getSettingForKey("name").or(Advice.UNKNOWN_VALUE)
            val appId = settings.getSettingForKey("id").or(Advice.UNKNOWN_VALUE)
            val advice = Advice(
                appDMA = appDMA,
                postalCode = postalCode,
                appName = appName,
                appId = appId,
                segments = segMan.segments
            )
            // An absent or unparseable FULL_SITE_URL leaves siteDomain null, which removes the
            // "site:" content-URL fallback.
            val siteUrl = settings.getSettingForKey("FULL_SITE_URL").orNull()?.let { it.toHttpUrlOrNull() }
            val siteDomain: String? = siteUrl?.host

            // Header networks are looked up by fixed IDs; an ID that is listed but maps to another
            // network type yields null.
            val a9 = dfpConfig.headerNetworkIds?.firstOrNull { it == "clientA9" }?.let { headerNetworks[it] as? A9HeaderNetwork }
            val prebid = dfpConfig.headerNetworkIds?.firstOrNull { it == "backfillPrebid" }?.let { headerNetworks[it] as? PrebidHeaderNetwork }

            Timber.v("Creating DFP network for adunitId ${dfpConfig.id} with a9 network $a9")
            return GamAdNetwork(
                dfpConfig.adUnitId,
                dfpConfig.appOpenTemplateId,
                dfpConfig.bannerRotationDelay,
                dfpConfig.timeOut,
                RequestBuilder(dfpConfig.attachAdId, dfpConfig.attachLocation, advice, siteDomain, a9, prebid)
            )
        }
    }

    //The implementation lives in the GamAdRequests
    override fun createBannerRequest(contextId: ContextId, adNetworkParameter: AdNetworkParameter?): AdRequest.Banner? {
        // Every context except APP_OPEN and MEDIA gets a banner request.
        var adRequest: AdRequest.Banner? = null
        when (contextId) {
            ContextId.APP_OPEN, ContextId.MEDIA -> Timber.d("Unable to create banner request for %s", contextId)
            else -> adRequest = GamBannerRequest(contextId, timeOut, adUnitId, requestBuilder, rotationDelay)
        }
        return adRequest
    }

    override fun createStreamRequest(contextId: ContextId, adNetworkParameter: AdNetworkParameter?): AdRequest.Stream? {
       return when (contextId) {
            // Only CATEGORY and FRONT_PAGE streams are served; a parameter of another type is
            // passed as null.
            ContextId.CATEGORY, ContextId.FRONT_PAGE -> GamStreamAdRequest(timeOut, adUnitId, requestBuilder,adNetworkParameter as? AdNetworkParameter.Dfp)
            else -> { Timber.d("Unable to create stream ad request for %s", contextId)
                null
            }
        }
    }

    /**
     * Needs both a configured templateId and the APP_OPEN context; either missing logs and yields
     * null.
     */
    override fun createAppOpenRequest(contextId: ContextId, adNetworkParameter: AdNetworkParameter?): AdRequest.AppOpen? =
        templateId?.takeIf { contextId == ContextId.APP_OPEN }?.let { template ->
            GamAppOpenRequest(timeOut, adUnitId, requestBuilder, template)
        } ?: run {
            Timber.d("Unable to create app open request for %s", contextId)
            null
        }

    override fun createMixedRequest(contextId: ContextId, adNetworkParameter: AdNetworkParameter?): AdRequest.MixedMode? {
        // Only ARTICLE gets a mixed request; the log message calls it a footer request.
        return if (contextId == ContextId.ARTICLE) {
            GamMixedAdRequest(timeOut, adUnitId, requestBuilder, adNetworkParameter as? AdNetworkParameter.Dfp)
        } else {
            Timber.d("Unable to create footer request for %s", contextId)
            null
        }
    }
}
