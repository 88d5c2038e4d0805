/*
 * Checks that TrackEventUseCase sends app-open and category-selected events to FirebaseAnalytics
 * with the expected names and parameters. The LoggedEvents shadow replaces logEvent and appends
 * each call to a static list. setUp clears that list and sets up the use case's repository before
 * every test.
 */
package com.obdaro.android.data.analytics.impl

import android.app.Application
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.obdaro.android.domain.analytics.CustomEventDataMapper
import com.obdaro.android.domain.analytics.TrackEventUseCase
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** J01: events the app tracks reach Firebase Analytics (the served SDK) with their parameters. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [FirebaseAnalyticsRepositoryTest.LoggedEvents::class])
class FirebaseAnalyticsRepositoryTest {

    /** Keeps what the SDK is given: without its AppMeasurementService (library manifests not merged) the SDK itself disables logging. */
    @Implements(FirebaseAnalytics::class)
    class LoggedEvents {
        @Implementation
        fun logEvent(name: String, params: Bundle?) {
            // A null bundle fails the test here, since every expected event carries parameters.
            logged += name to params!!
        }

        companion object {
            /**
             * Static so the shadow instance Robolectric creates and the test read one list; it
             * outlives each test, which is why setUp clears it.
             */
            val logged = mutableListOf<Pair<String, Bundle>>()
        }
    }

    private val logged get() = LoggedEvents.logged
    private val track = TrackEventUseCase()

    @Before
    fun setUp() {
        logged.clear()
        track.repositorySetup(RuntimeEnvironment.getApplication())
    }

    @Test
    fun anOpenIsLoggedAsAppOpenAndAsItsDedicatedPushOrLauncherEvent() {
        track(CustomEventDataMapper.mapAppOpenFromPushEventData("news/local/guid-1"))
        track(CustomEventDataMapper.mapAppOpenFromLauncherEventData())

        // Each open logs two events, app_open first and then its own event: app_open_push for the
        // push open, app_open_user for the launcher open.
        assertEquals(listOf("app_open", "app_open_push", "app_open", "app_open_user"), logged.map { it.first })
        val (open, push) = logged[0].second to logged[1].second
        assertEquals("SampleApp", open.getString("app_name"))
        // The push open tags the generic event with ITEM_ID "Push" and the article path as
        // ITEM_NAME.
        assertEquals("Push", open.getString(FirebaseAnalytics.Param.ITEM_ID))
        assertEquals("news/local/guid-1", open.getString(FirebaseAnalytics.Param.ITEM_NAME))
        assertEquals("SampleApp", push.getString("app_name"))
        assertEquals("news/local/guid-1", push.getString(FirebaseAnalytics.Param.ITEM_NAME))
        // logged[3] is app_open_user, named "front_page".
        assertEquals("front_page", logged[3].second.getString(FirebaseAnalytics.Param.ITEM_NAME))
    }

    @Test
    fun aSelectedCategoryIsLoggedOnceWithItsNameCutTo99Characters() {
        // 25 copies of the 6-character "Local " make 150 characters, so the cut to 99 drops 51.
        val name = "Local ".repeat(25)
        track(CustomEventDataMapper.mapCategorySelectedEvent(name))

        // single also asserts a category selection logs exactly one event.
        val (event, params) = logged.single()
        assertEquals(FirebaseAnalytics.Event.SELECT_CONTENT, event)
        assertEquals(name.take(99), params.getString(FirebaseAnalytics.Param.ITEM_ID))
        assertEquals(name.take(99), params.getString(FirebaseAnalytics.Param.ITEM_NAME))
        assertEquals("category", params.getString(FirebaseAnalytics.Param.CONTENT_TYPE))
    }
}
