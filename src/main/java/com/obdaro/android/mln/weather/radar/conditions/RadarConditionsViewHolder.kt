/*
 * Implements the presenter's View for the radar screen. Marker positions go to the
 * MapMarkerManager, and a null position clears the marker. Conditions are bound to the card, with
 * an optional transition, and openForecast launches the forecast activity.
 */
package com.obdaro.android.mln.weather.radar.conditions

import android.view.View
import androidx.transition.TransitionManager
import com.obdaro.android.ui.weather.view.activities.WeatherFragmentActivity
import com.google.android.gms.maps.model.LatLng
import kotlin.properties.Delegates

class RadarConditionsViewHolder(
    private val conditionsView: RadarConditionsView,
    private val mapMarkerManager: MapMarkerManager
) : WeatherConditionsPresenter.View {

    var listener: RadarConditionsView.ConditionsListener?
        get() = conditionsView.listener
        set(value) {
            conditionsView.listener = value
        }

    /**
     * Delegates.observable runs only on assignment, so the card keeps its inflated visibility
     * until isShowing is first set.
     */
    var isShowing: Boolean by Delegates.observable(false) { _, _, showing ->
        conditionsView.visibility = if (showing) View.VISIBLE else View.GONE
    }

    fun onDestroy() {
        // Clears the card's listener through the delegating property.
        listener = null
    }

    override fun setMarker(position: LatLng?, animate: Boolean) {
        if (position != null) {
            mapMarkerManager.setMarker(position.latitude, position.longitude, animate)
        } else {
            mapMarkerManager.clearMarker(animate)
        }
    }

    override fun setConditions(conditions: WeatherConditionsPresenter.CurrentConditions?, animate: Boolean) {
        if (animate) {
            // The transition must start before binding so that the visibility and text changes it
            // records are animated.
            TransitionManager.beginDelayedTransition(conditionsView)
        }
        conditionsView.bindConditions(conditions)
    }

    override fun openForecast(channelId: String) {
        // Starts the forecast from the card's context, passing channelId through as given.
        with(conditionsView.context) {
            startActivity(
                WeatherFragmentActivity.newIntent(
                    this, WeatherFragmentActivity.Feature.FORECAST, channelId
                )
            )
        }
    }
}
