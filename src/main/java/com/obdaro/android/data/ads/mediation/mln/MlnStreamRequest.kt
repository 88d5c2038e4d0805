/*
 * Sends a stream ad request to either the box or the feed call of MlnAdService, chosen by the
 * StreamType given at construction, and wraps each result in the matching Response subclass. Each
 * Response turns its ad into StreamData for the stream adapter, and both ignore wideLayout. Only
 * Box is Prefetchable, and it can fetch its image through Picasso before display.
 */
package com.obdaro.android.data.ads.mediation.mln

import android.content.Context
import com.obdaro.android.data.ads.mediation.AdRequest
import com.obdaro.android.data.ads.mediation.AdResponse
import com.obdaro.android.data.ads.mediation.AdTargeting
import com.obdaro.android.data.ads.networks.mln.MlnAd
import com.obdaro.android.data.ads.networks.mln.MlnAdService
import com.obdaro.android.data.ads.networks.mln.stream.MlnStreamData
import com.obdaro.android.tools.picasso.CompletablePicassoFetch
import com.ixrotor.android.mln.streams.adapter.StreamData
import rx.Completable
import rx.Observable

class MlnStreamRequest(
    override val timeOut: Int?,
    private val service: MlnAdService,
    private val streamType: MlnStreamRequest.StreamType
) : AdRequest.Stream() {

    /**
     * The enum constant name is used, so name is "BOX" or "FEED".
     */
    override val name: String = streamType.name

    enum class StreamType {
        BOX,
        FEED
    }

    /**
     * The when is exhaustive over StreamType, so adding a type forces a new branch here.
     */
    override fun requestAd(context: Context, targeting: AdTargeting): Observable<AdResponse.Stream> =
        when(streamType) {
            StreamType.BOX -> service.requestBox(targeting).map { MlnStreamRequest.Response.Box(it) }
            StreamType.FEED -> service.requestFeed(targeting).map { MlnStreamRequest.Response.Feed(it) }
        }

    sealed class Response: AdResponse.Stream {
        class Box(private val boxAd: MlnAd.Box) : Response(), AdResponse.Prefetchable {
            override fun getStreamData(wideLayout: Boolean): StreamData =
                MlnStreamData.Box(boxAd, boxAd.imageUrl)

            /**
             * Completes when the fetch of the same imageUrl that getStreamData passes on finishes.
             */
            override fun onPrefetchAdContent(): Completable = CompletablePicassoFetch.fetch(boxAd.imageUrl)
        }

        /**
         * Feed has no prefetch step; it passes its title and content along with the image URL.
         */
        class Feed(private val feedAd: MlnAd.Feed) : Response() {
            override fun getStreamData(wideLayout: Boolean): StreamData =
                MlnStreamData.Feed(feedAd, feedAd.imageUrl, feedAd.title, feedAd.content)
        }
    }
}
