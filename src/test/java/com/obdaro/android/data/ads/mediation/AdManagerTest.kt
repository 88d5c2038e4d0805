/*
 * Checks that a banner mediator from AdManager tries a placement's waterfall in order, skips
 * entries it cannot use, and moves on when a request fails or times out. FakeNetwork picks its
 * behaviour from its id and logs each request it starts into requested. The factory override turns
 * "stream" into a stream-only network and makes "broken" throw. A TestScheduler set as the
 * computation scheduler controls the timeout, and the hooks are reset after the test.
 */
package com.obdaro.android.data.ads.mediation

import android.app.Application
import android.content.Context
import android.view.View
import com.obdaro.ads.config.AdConfiguration
import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.AdNetworkParameter
import com.obdaro.ads.config.PlacementConfig
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.NetworkType
import com.obdaro.ads.config.constants.PlacementId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import rx.Observable
import rx.observers.TestSubscriber
import rx.plugins.RxJavaHooks
import rx.schedulers.TestScheduler
import java.util.concurrent.TimeUnit

// RxJava sees the Android classes on the test class path, so these run under Robolectric.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AdManagerTest {

    /**
     * Ids in the order their requests were subscribed; FakeNetwork is an inner class so every
     * instance appends here.
     */
    private val requested = mutableListOf<String>()

    /** A banner network whose request fails, never answers, or fills, by its id. */
    private inner class FakeNetwork(private val id: String) : AdNetwork.Banner {
        // timeOut is null, so the mediator falls back to its default timeout, which the test
        // advances past.
        override fun createBannerRequest(contextId: ContextId, param: AdNetworkParameter?) = object : AdRequest.Banner() {
            override val name = id
            override val timeOut: Int? = null
            override fun requestAd(context: Context, targeting: AdTargeting): Observable<AdResponse.Banner> =
                Observable.defer {
                    requested += id
                    when (id) {
                        "fails" -> Observable.error(IllegalStateException("no"))
                        "slow" -> Observable.never()
                        else -> Observable.just<AdResponse.Banner>(FakeBanner(id))
                    }
                }
        }
    }

    /**
     * debugId carries the network id for the assertions; adView throws, so nothing here may render
     * the banner.
     */
    private class FakeBanner(override val debugId: String) : AdResponse.Banner {
        override val bannerRotationDelay = 30
        override val adView: View get() = throw UnsupportedOperationException()
        override fun onPause() {}
        override fun onResume() {}
        override fun onDestroy() {}
    }

    /**
     * Implements only AdNetwork.Stream, so a banner mediator cannot use it and it is never
     * requested.
     */
    private object StreamOnly : AdNetwork.Stream {
        override fun createStreamRequest(contextId: ContextId, param: AdNetworkParameter?): AdRequest.Stream? = null
    }

    @After
    fun resetHooks() = RxJavaHooks.reset()

    @Test
    fun waterfallRunsInPlacementOrderAndHandsOnAfterFailureOrTimeout() {
        // "unknown" in the waterfall below has no network config here.
        val ids = listOf("fails", "slow", "stream", "fills", "broken")
        val config = AdConfiguration(
            headerNetworks = emptyMap(),
            adNetworks = ids.associateWith { AdNetworkConfig.MLN(it, "r", "c", "i", 30, 10) },
            placements = mapOf(ContextId.FRONT_PAGE to mapOf(PlacementId.BANNER to PlacementConfig.Other(
                listOf("fails", "unknown", "broken", "stream", "slow", "fills").map { PlacementConfig.NetworkOrderEntry(it, null) },
                mapOf("pos" to "top")
            ))),
            issues = emptyList()
        )
        val manager = AdManager.create(config) {
            networkFactories[NetworkType.MLN] = AdManager.NetworkFactory { networkConfig, _ ->
                when (networkConfig.id) {
                    "stream" -> StreamOnly
                    "broken" -> error("factory failure")
                    else -> FakeNetwork(networkConfig.id)
                }
            }
        }
        // Installed before the first request, so the mediator's timeout waits on this clock and
        // fires only through advanceTimeBy.
        val clock = TestScheduler()
        RxJavaHooks.setOnComputationScheduler { clock }
        val context = RuntimeEnvironment.getApplication()

        val mediator = manager.createBannerMediator(ContextId.FRONT_PAGE, AdTargeting.FRONTPAGE)
        // The advice joins the placement's targeting with AD_CONTEXT and AD_TYPE from the enum
        // names.
        assertEquals(mapOf("pos" to "top", AdTargeting.AD_CONTEXT to "FRONT_PAGE", AdTargeting.AD_TYPE to "BANNER"), mediator.targeting.advice)
        val first = TestSubscriber<AdResponse.Banner>()
        mediator.request(context).subscribe(first)
        // The failure hands on at once, but "slow" holds the waterfall, so nothing has been
        // emitted yet.
        assertEquals(listOf("fails", "slow"), requested)
        first.assertNoValues()

        // Advancing exactly the default timeout ends "slow"; "fills" is then asked, its banner
        // emitted, and the stream completes after that one value.
        clock.advanceTimeBy(AdMediator.DEFAULT_ADAPTER_TIMEOUT_MILLIS.toLong(), TimeUnit.MILLISECONDS)
        assertEquals(listOf("fails", "slow", "fills"), requested)
        assertEquals(listOf("fills"), first.onNextEvents.map { it.debugId })
        first.assertCompleted()

        // Networks that failed or timed out are not asked again by this mediator.
        requested.clear()
        mediator.request(context).subscribe(TestSubscriber())
        // The second run starts straight at "fills"; "fails" and "slow" are not asked again.
        assertEquals(listOf("fills"), requested)

        // A context without this placement gets an empty waterfall.
        assertTrue(manager.createBannerMediator(ContextId.CATEGORY, AdTargeting.FRONTPAGE).waterfall.isEmpty())
    }
}
