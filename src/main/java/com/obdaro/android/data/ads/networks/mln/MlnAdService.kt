/*
 * Requests one ad of a given MlnAdType and exposes it as an Observable that emits the ad,
 * completes empty when there is no inventory, or errors on failure. Each public request method
 * picks the type and then checks that the parsed ad is the expected MlnAd subclass. makeRequest
 * builds the URL, fetches and parses the response, and wraps any failure as an Error response. It
 * then turns the response into the stream outcome, attaching a tracker built from the ad id.
 */
package com.obdaro.android.data.ads.networks.mln

import com.obdaro.android.data.ads.mediation.AdTargeting
import com.obdaro.mlndata.network.OkNetwork
import com.obdaro.mlndata.network.util.OkUtil
import rx.Observable
import timber.log.Timber

class MlnAdService(
        private val network: OkNetwork,
        private val requestUrl: String,
        private val impressionUrl: String,
        private val clickUrl: String
) {

    //TODO: Move Ad Specific Creators, so that it is constrained to the ad, so the mapping is defined in only a single place
    fun requestBox(targeting: AdTargeting): Observable<MlnAd.Box> =
            requestAd(MlnAdType.MOBILE_FRONT_BOX, targeting).castToAdType()

    fun requestFeed(targeting: AdTargeting): Observable<MlnAd.Feed> =
            requestAd(MlnAdType.FEED, targeting).castToAdType()

    fun requestOpen(targeting: AdTargeting): Observable<MlnAd.Open> =
            requestAd(MlnAdType.MOBILE_OPEN, targeting).castToAdType()

    fun requestBanner(targeting: AdTargeting): Observable<MlnAd.Banner> {
        // The front-page banner is chosen if either id matches FRONTPAGE; for example, a matching
        // categoryId with a different subcategoryId still gives MOBILE_FRONT_BANNER.
        val adType = if (targeting.categoryId == AdTargeting.FRONTPAGE.categoryId ||
                targeting.subcategoryId == AdTargeting.FRONTPAGE.subcategoryId
        ) MlnAdType.MOBILE_FRONT_BANNER else MlnAdType.RETINA_BANNER
        return requestAd(adType, targeting).castToAdType()
    }

    /**
     * Reified AD makes the is-check run against the real subclass, so a mismatched ad fails the
     * stream with a descriptive IllegalStateException.
     */
    private inline fun <reified AD : MlnAd> Observable<MlnAd>.castToAdType(): Observable<AD> =
            map {
                if (it !is AD) {
                    throw IllegalStateException(
                            "Invalid Ad Type parsed, expected ${AD::class.java.simpleName} and got ${it.javaClass.simpleName}"
                    )
                } else it
            }

    private fun requestAd(adType: MlnAdType, targeting: AdTargeting): Observable<MlnAd> =
            makeRequest(MlnAdRequest.create(targeting, adType))

    /**
     * onErrorReturn sits before doOnNext, so network and parsing failures are logged as Error
     * responses, and switchMap then turns them back into stream errors.
     */
    private fun makeRequest(request: MlnAdRequest): Observable<MlnAd> {
        return request.requestUrl(requestUrl).also { Timber.v("Requesting MLN ad (type ${request.adType})") }
                .let { network.getUrl(it) }
                .compose(OkUtil.responseAsType(MlnAdResponseData::class.java))
                .map { MlnAdResponse.from(it) }
                .onErrorReturn { MlnAdResponse.Error("Network Failure when requesting ad", it) }
                .doOnNext { it.log() }
                .switchMap {
                    when (it) {
                        is MlnAdResponse.Error -> Observable.error(
                                RuntimeException("Failed MlnRequest - ${it.message}", it.throwable)
                        )
                        // Completes without emitting, so subscribers get neither an ad nor an
                        // error.
                        MlnAdResponse.NoInventory -> Observable.empty()
                        is MlnAdResponse.Filled ->
                            it.createAd(createTracker(it.adId, request))?.let { Observable.just(it) }
                                    ?: Observable.error(IllegalStateException("Failed to parse Ad from filled response"))
                    }
                }
    }

    /**
     * Both tracking URLs are derived from the request, the configured base URL and the ad id of
     * the filled response.
     */
    private fun createTracker(id: String, request: MlnAdRequest) = MlnAdTracker(
            network = network,
            impressionUrl = request.impressionUrl(impressionUrl, id),
            clickUrl = request.clickUrl(clickUrl, id)
    )
}
