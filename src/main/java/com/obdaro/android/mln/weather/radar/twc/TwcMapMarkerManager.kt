/*
 * Keeps at most one map pin and places it either instantly or by dropping it from above with a
 * bounce. setMarker and clearMarker share lastMarkerView, the only pin this manager tracks: a new
 * pin replaces it, and clearing sets it to null. With animation on, the old pin fades over 100 ms
 * before it is removed; without animation, it is removed at once. The map view comes from a
 * nullable delegate, and both public methods do nothing when it yields null.
 */
package com.obdaro.android.mln.weather.radar.twc

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.animation.BounceInterpolator
import com.obdaro.android.mln.R
import com.obdaro.android.mln.weather.radar.conditions.MapMarkerManager
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.kotlin.extensions.onStop
import com.weather.pangea.geom.LatLng
import com.weather.pangea.model.overlay.Icon
import com.wsi.mapsdk.map.WSIMap
import com.wsi.mapsdk.map.WSIMapView
import com.wsi.mapsdk.markers.WSIMarkerView
import com.wsi.mapsdk.markers.WSIMarkerViewOptions
import com.wsi.mapsdk.utils.DrawUtils
import com.wsi.mapsdk.utils.WLatLng
import timber.log.Timber

class TwcMapMarkerManager(mapView: WSIMapView) : MapMarkerManager {
    /**
     * May yield null, so every use checks it first and returns early.
     */
    private val mapView: WSIMapView? by WeakRef(mapView)
    /**
     * Built once from the view's context and shared by every pin this manager adds.
     */
    private val icon: Icon = DrawUtils.getMarkerIconFromDrawableSized(mapView.context, R.drawable.mapbox_marker_icon_default, null)
    private val dropHeight = mapView.resources.getDimension(R.dimen.map_marker_drop_height)
    /**
     * The pin that the next setMarker or clearMarker will remove.
     */
    private var lastMarkerView: WSIMarkerView? = null
    override fun setMarker(latitude: Double, longitude: Double, animate: Boolean) {
        val view = mapView ?: return
        val markerOpts = WSIMarkerViewOptions().icon(icon).position(WLatLng(latitude, longitude))

        lastMarkerView = when {
            animate -> {
                // The old pin fades while the new one drops in, so both are briefly visible.
                lastMarkerView?.let { fade(it, view.wsiMap) }
                // A null result means the map had no screen bounds, so the pin is added at its
                // target without the drop.
                animateMarker(view, markerOpts) ?: view.wsiMap.addMarker(markerOpts)
            }
            else -> {
                lastMarkerView?.let { view.wsiMap.removeMarker(it) }
                view.wsiMap.addMarker(markerOpts)
            }
        }
    }

    /**
     * The animate flag only decides between fading and instant removal; in both cases the
     * reference is dropped straight away.
     */
    override fun clearMarker(animate: Boolean) {
        val controller = mapView?.wsiMap
        if (controller == null) {
            Timber.i("Skipping clear marker because map is no longer bound")
            return
        }

        when {
            animate -> lastMarkerView?.let { fade(it, controller) }
            else -> lastMarkerView?.let { controller.removeMarker(it) }
        }
        lastMarkerView = null
    }

    private fun fade(marker: WSIMarkerView, mapController: WSIMap) {
        // Guards the removal so it runs once, even if the stop callback fires more than once.
        var removed = false
        ObjectAnimator.ofFloat(marker, "opacity", 1f, 0f)
            .setDuration(100L)
            .onStop {
                if (!removed) {
                    removed = true
                    mapController.removeMarker(marker)
                }
            }
            .start()
    }

    private fun animateMarker(wsiMapView: WSIMapView, options: WSIMarkerViewOptions): WSIMarkerView? {
        val mapController = wsiMapView.wsiMap

        // The northeast corner's latitude gives the top edge of the visible map, which the pixel
        // scale needs.
        val lat = mapController.screenBounds?.northeast?.latitude ?: kotlin.run {
            Timber.w("No screenbounds found for map, skipping marker animations")
            return null
        }

        val markerLat = options.position.latitude
        val markerLng = options.position.longitude
        // The target position in screen pixels; its y value pairs with the top latitude to compute
        // degrees per pixel.
        val topLatPos = mapController.convertToScreenLocation(LatLng(options.position.latitude, options.position.longitude))

        // Degrees of latitude per screen pixel, used to start the marker dropHeight pixels above its target
        val deg = (options.position.latitude - lat) / (topLatPos.y - wsiMapView.y)
        // Example: target 40°, top 41°, target y 500, view y 0 gives deg -0.002; with a dropHeight
        // of 100, endLat = 40.2, which is north of the target.
        val endLat = markerLat - (deg * dropHeight)
        // Negative when the start is north of the target, so adding range × fraction moves the pin
        // south to the target.
        val range = markerLat - endLat


        // Changes the caller's options, so the pin is added at the start point and not at the
        // target.
        options.position(WLatLng(endLat, markerLng))
        val result = mapController.addMarker(options)

        ValueAnimator().apply {
            duration = 330L
            interpolator = BounceInterpolator()
            setFloatValues(0f, 1f)
            // The fraction goes from 0 to 1 with a bounce, so the pin ends exactly at markerLat.
            addUpdateListener { anim ->
                result.position = WLatLng(endLat + (range * anim.animatedFraction), markerLng)
            }
        }.start()

        return result
    }

}
