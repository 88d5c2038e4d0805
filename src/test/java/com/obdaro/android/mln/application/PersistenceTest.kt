/*
 * Checks the Persistence helpers against the app's named SharedPreferences under Robolectric. The
 * areas covered are counters, stable ids, deferred register and unregister sets, debug overrides,
 * and per-subcategory access times. prefs() fetches the preferences anew on each call, so every
 * check reads back through Persistence rather than from a local value. Robolectric gives each test
 * fresh preferences, which is why two increments read back as exactly 2.
 */
package com.obdaro.android.mln.application

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.threeten.bp.Instant

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PersistenceTest {
    private fun prefs(): SharedPreferences =
        RuntimeEnvironment.getApplication().getSharedPreferences("MobileLocalNews.shared-preferences", Context.MODE_PRIVATE)

    @Test
    fun countersAndIdsPersistAcrossReads() {
        Persistence.incrementAppOpenCount(prefs())
        Persistence.incrementAppOpenCount(prefs())
        assertEquals(2, Persistence.getAppOpenCount(prefs()))

        // The id lies in 0..99, and a second read returns the same number, so it is made once and
        // then kept.
        val segment = Persistence.getStableSegmentationId(prefs())
        assertTrue(segment in 0..99)
        assertEquals(segment, Persistence.getStableSegmentationId(prefs()))
        assertEquals(Persistence.getAnalyticTrackingUUID(prefs()), Persistence.getAnalyticTrackingUUID(prefs()))
    }

    @Test
    fun deferredRequestsAccumulateUntilCleared() {
        // Register and unregister requests are kept in separate sets: clearing the register set
        // leaves "c" in the unregister set.
        Persistence.requestDeferredRegister(prefs(), "a")
        Persistence.requestDeferredRegister(prefs(), "b")
        Persistence.requestDeferredUnregister(prefs(), "c")
        assertEquals(setOf("a", "b"), Persistence.getDeferredRegistrationRequests(prefs()))

        Persistence.clearDeferredRegisterRequests(prefs())
        assertEquals(emptySet<String>(), Persistence.getDeferredRegistrationRequests(prefs()))
        assertEquals(setOf("c"), Persistence.getDeferredUnregisterRequests(prefs()))
    }

    @Test
    fun debugOverridesAreUnsetUntilWrittenAndShareTheTesterKeys() {
        // An override that was never written reads as null, not false.
        assertNull(Persistence.getDebugTintOverride(prefs()))
        assertNull(Persistence.getDebugWeatherBannerOverride(prefs()))

        Persistence.setDebugTintOverride(prefs(), true)
        Persistence.setDebugColorOverride(prefs(), "#3366CC")
        Persistence.setShowHiddenContent(prefs(), true)
        assertEquals(true, Persistence.getDebugTintOverride(prefs()))
        // Reading the raw key TAG plus DEBUG_COLOR_OVERRIDE pins the name under which the color
        // override is stored.
        assertEquals("#3366CC", prefs().getString(Persistence.TAG + "DEBUG_COLOR_OVERRIDE", null))
        assertTrue(Persistence.shouldShowHiddenContent(prefs()))
    }

    @Test
    fun contentAccessTimesAreKeptPerSubcategoryUntilCleared() {
        Persistence.setContentLastAccessed(prefs(), "news", Instant.ofEpochMilli(1000))
        Persistence.setContentLastAccessed(prefs(), "sports", Instant.ofEpochMilli(2500))
        assertEquals(1000L, Persistence.getContentLastAccessed(prefs(), "news").toEpochMilli())

        // Clearing removes every access time: a missing time reads as Instant.EPOCH, and no stored
        // key still names a subcategory.
        Persistence.clearContentLastAccessed(prefs())
        assertEquals(Instant.EPOCH, Persistence.getContentLastAccessed(prefs(), "sports"))
        assertFalse(prefs().all.keys.any { it.contains("news") })
    }
}
