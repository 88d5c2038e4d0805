/*
 * Checks that ObservableLocationService returns a recent last-known GPS fix and times out when the
 * only fix is stale. fix builds a location at one set spot, timestamped the given number of
 * minutes ago. The test grants fine location, stores a one-minute-old fix and expects it back,
 * then stores a sixty-minute-old fix and expects a TimeoutException within the one-second limit.
 */
package com.obdaro.android.mln.application.location

import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager

import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ObservableLocationServiceTest {

    private val context = RuntimeEnvironment.getApplication()
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private fun fix(ageMinutes: Long) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 42.03
        longitude = -93.63
        time = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(ageMinutes)
    }

    @Test
    fun recentFixIsUsedAndWithoutOneTheRequestTimesOut() {
        shadowOf(context).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(1))
        assertEquals(42.03, ObservableLocationService(context).getLocation(1, TimeUnit.SECONDS).toBlocking().single().latitude, 1e-9)

        // an old fix is not taken for the current location, and no new one comes
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(60))
        // materialize turns the error into a notification, so first() returns it instead of
        // throwing, and its throwable can then be checked.
        val error = ObservableLocationService(context).getLocation(1, TimeUnit.SECONDS).materialize().toBlocking().first().throwable
        assertTrue(error is TimeoutException)
    }
}
