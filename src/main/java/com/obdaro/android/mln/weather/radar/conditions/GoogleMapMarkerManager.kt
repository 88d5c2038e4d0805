/*
 * Keeps one marker on a Google map that loads asynchronously, and saves the newest requested
 * marker until the map is ready. The init block reads the drop height and asks for the map.
 * onMapReady then stores the map and adds any saved marker. setMarker and clearMarker replace or
 * remove the marker, either at once or with animation. With animation, the old marker fades out
 * while the new pin drops onto its position with a bounce.
 */
package com.obdaro.android.mln.weather.radar.conditions

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.Point
import android.view.animation.BounceInterpolator
import com.obdaro.android.mln.R
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.ixrotor.android.mln.kotlin.extensions.onStop
import timber.log.Timber

class GoogleMapMarkerManager(
    mapView: MapView
) : OnMapReadyCallback, MapMarkerManager {

    private lateinit var googleMap: GoogleMap
    private var marker: Marker? = null
    /**
     * Holds only the latest options requested before onMapReady; setMarker overwrites it and
     * clearMarker nulls it.
     */
    private var pendingMarker: MarkerOptions? = null
    private val dropHeightPx: Int
    /**
     * Guards every use of googleMap, which as lateinit would throw if read before onMapReady.
     */
    private var isReady = false

    init {
        dropHeightPx = mapView
            .context
            .resources
            .getDimension(R.dimen.map_marker_drop_height)
            .toInt()
        mapView.getMapAsync(this)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap
        isReady = true
        googleMap.uiSettings.isMapToolbarEnabled = false
        marker?.remove()
        marker = pendingMarker?.let { googleMap.addMarker(it) }
    }

    override fun setMarker(latitude: Double, longitude: Double, animate: Boolean) {
        val markerOptions = MarkerOptions()
            .position(LatLng(latitude, longitude))
            .draggable(false)
            .flat(false)
            .zIndex(Float.MAX_VALUE)

        // Before the map exists no Marker can be created, so only the options are kept and marker
        // stays null.
        if (!isReady) {
            pendingMarker = markerOptions
            marker = null
            return
        } else {
            pendingMarker = null
        }
        marker = if (animate) {
            // The old marker fades out over 100 ms while the new pin drops at the same time, so
            // both can be visible briefly.
            marker?.also { it.fadeRemove() }
            googleMap.dropPin(markerOptions)
        } else {
            marker?.remove()
            googleMap.addMarker(markerOptions)
        }
    }

    override fun clearMarker(animate: Boolean) {
        // When the map isn't ready, nothing was ever added, so only the saved and current
        // references are cleared.
        if (isReady) {
            if (animate) {
                marker?.also { it.fadeRemove() }
            } else {
                marker?.remove()
            }
        }
        pendingMarker = null
        marker = null
    }

    private fun Marker.fadeRemove() {
        // onStop may fire more than once; only remove the marker the first time
        var cancelled = false
        // Animates the marker's alpha property by name from 1 to 0 over 100 ms, then removes the
        // marker when the animator stops.
        ObjectAnimator.ofFloat(this, "alpha", 1f, 0f)
            .apply { duration = 100 }
            .onStop {
                if (!cancelled) {
                    this@fadeRemove.remove()
                    cancelled = true
                }
            }
            .start()
    }

    /**
     * Gets the start point by converting the target to screen pixels, moving it dropHeightPx up,
     * and converting back. For example, with a 48 px drop height the pin starts 48 screen pixels
     * above its target.
     */
    private fun GoogleMap.dropPin(markerOptions: MarkerOptions): Marker? {
        val finalPos = markerOptions.position
        val startPoint = projection.toScreenLocation(finalPos).apply {
            offset(0, -dropHeightPx)
        }
        val startPos = projection.fromScreenLocation(startPoint)
        val dstMax = finalPos.latitude - startPos.latitude
        Timber.i("drop pin at $finalPos, start at $startPos for dropHeight of $dropHeightPx")
        // Setting the position changes the caller's options object, so it now holds startPos; the
        // marker is added there.
        val marker = markerOptions
            .position(startPos)
            .let { addMarker(it) }
        val movementAnimator = ValueAnimator().apply {
            duration = 330
            interpolator = BounceInterpolator()
            setFloatValues(0f, 1f)
            // Only latitude is interpolated and longitude stays at the target. Fraction 0 gives
            // startPos, fraction 1 gives finalPos, and 0.5 gives the latitude halfway between. A
            // null marker from addMarker is skipped.
            addUpdateListener { a ->
                marker?.position = LatLng(startPos.latitude + (dstMax * a.animatedFraction), finalPos.longitude)
            }
        }
        val fadeAnimator = ObjectAnimator.ofFloat(marker, "alpha", 0f, 1f).apply {
            duration = 100
        }
        AnimatorSet().apply {
            playTogether(movementAnimator, fadeAnimator)
            start()
        }
        return marker
    }
}
