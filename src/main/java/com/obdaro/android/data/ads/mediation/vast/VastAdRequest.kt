/*
 * Builds the final VAST tag URL for one video ad. requestAd waits in parallel for the user id and
 * the Prebid and A9 header bids. It then renders the base tag, merges any bid pairs into
 * cust_params and appends privacy flags. A missing header network gives an empty map, so the tag
 * still renders without bids.
 */
package com.obdaro.android.data.ads.mediation.vast

import android.content.Context
import android.net.Uri
import com.obdaro.android.data.ads.headerbid.a9.A9HeaderNetwork
import com.obdaro.android.data.ads.headerbid.prebid.PrebidHeaderNetwork
import com.obdaro.android.data.ads.mediation.AdRequest
import com.obdaro.android.data.ads.mediation.AdResponse
import com.obdaro.android.data.ads.mediation.AdTargeting
import com.obdaro.android.data.ads.mediation.AdUtils
import com.obdaro.android.data.ads.networks.vast.AdTag
import com.obdaro.android.mln.application.user.UserID
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import rx.Observable
import rx.Single
import timber.log.Timber

class VastAdRequest(
        private val adTag: AdTag,
        private val prebid: PrebidHeaderNetwork?,
        private val a9: A9HeaderNetwork?
) : AdRequest.Video() {
	override val name = adTag.baseUrl
	override val timeOut: Int? = null

	override fun requestAd(context: Context, targeting: AdTargeting): Observable<AdResponse.Video> {
		// Without a size this throws before any request starts, not inside the stream.
		val size = targeting.size ?: throw IllegalStateException("Must specify ad size targeting for video ads")

		val prebidSingle = prebid?.createVastRequest(prebid.getVideoSlotId(), size.width, size.height) ?: Single.just(emptyMap())
		val a9Single = a9?.createVastRequest(context, size.width, size.height) ?: Single.just(emptyMap())

		return Single.zip(UserID.resolveId(context, true), prebidSingle, a9Single) { userID, prebidResult, a9Result ->
					var tag = adTag.renderUrl(userID, targeting)
					// Map addition lets Prebid win on a shared key: A9 {hb=1} plus Prebid {hb=2}
					// gives {hb=2}.
					val headerResult = a9Result + prebidResult
					if (headerResult.isNotEmpty()) {
						try {
							// If merging fails, the tag stays as rendered, without bid params.
							tag = tag.attachCustomParams(headerResult)
						} catch (e: Throwable) {
							Timber.w(e, "Failed to attach a9 header results to url %s", tag)
						}
					}
					// Append the non-personalized ads and restricted data processing flags
					val isNonPersonalizedValue = AdUtils.getGoogleRDPValue(context)
					// One RDP value goes under npa, the RDP key and is_lat, added after the merge
					// so these flags never land inside cust_params.
					tag = "$tag&npa=$isNonPersonalizedValue&${AdUtils.googleRDPKey}=$isNonPersonalizedValue&$kVastIsLatParamKey=$isNonPersonalizedValue"
					Timber.v("Created VAST Ad response with url $tag")
					Response(tag) as AdResponse.Video
				}.toObservable()
	}

	companion object {
		/**
		 * Existing cust_params come first: "a=1" with {b=2} gives "a=1&b=2". The string comes back
		 * unchanged if it is not an HTTP(S) URL or both sides are blank. The builder encodes the
		 * merged value when it sets it.
		 */
		private fun String.attachCustomParams(header: Map<String, String>): String {
			val url = this.toHttpUrlOrNull()
			if (url == null) {
				Timber.v("Unable to parse ad tag url %s", this)
				return this
			}
			var customParams: String? = header.entries.map { "${it.key}=${it.value}" }.joinToString("&")
			val existingCustomParams = url.queryParameter("cust_params")
			if (customParams.isNullOrBlank() && existingCustomParams.isNullOrBlank()) {
				return this
			} else if (customParams.isNullOrBlank()) {
				customParams = existingCustomParams
			} else if (!existingCustomParams.isNullOrBlank()) {
				customParams = "$existingCustomParams&$customParams"
			}

			return customParams?.let {
				url.newBuilder().setQueryParameter("cust_params", it).build().toString()
			} ?: this
		}
	}

	class Response(tagUrl: String) : AdResponse.Video {
		override val vastTagUri: Uri = Uri.parse(tagUrl)
	}
}
