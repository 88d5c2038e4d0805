package com.obdaro.android.mln.application.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import java.util.concurrent.TimeUnit
import rx.Emitter
import rx.Observable

/**
 * The device location from the platform location manager.
 */
class ObservableLocationService(context: Context) {
    private val locationManager =
        context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Emits one fix of the first enabled provider (GPS, then network) and completes: its last fix
     * when that is recent, else the next one. Fails when no provider is enabled, the permission is
     * missing, or no fix comes within the time.
     */
    @SuppressLint("MissingPermission")
    fun getLocation(time: Int, unit: TimeUnit): Observable<Location> =
        Observable.create<Location>({ emitter ->
            val provider = PROVIDERS.firstOrNull { locationManager.isProviderEnabled(it) }
                ?: throw IllegalStateException("No location provider is enabled")
            val lastFix = locationManager.getLastKnownLocation(provider)
            if (lastFix != null && System.currentTimeMillis() - lastFix.time < RECENT_MS) {
                emitter.onNext(lastFix)
                emitter.onCompleted()
            } else {
                val listener = LocationListener { location ->
                    emitter.onNext(location)
                    emitter.onCompleted()
                }
                emitter.setCancellation { locationManager.removeUpdates(listener) }
                locationManager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper())
            }
        }, Emitter.BackpressureMode.LATEST)
            .take(1)
            .timeout(time.toLong(), unit)

    private companion object {
        val PROVIDERS = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        val RECENT_MS = TimeUnit.MINUTES.toMillis(15)
    }
}
