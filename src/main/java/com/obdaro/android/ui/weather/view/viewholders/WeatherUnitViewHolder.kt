/*
 * Shows a two-button Fahrenheit/Celsius selector. Tapping a button only sends the chosen unit to
 * the presenter, and restyling happens when the presenter calls setUnits. setUnits picks the
 * selected and unselected button and string for the unit, then recolors backgrounds and text and
 * sets the content descriptions. Backgrounds are assigned in init and cast to GradientDrawable in
 * setUnits, so those drawables must be GradientDrawables or setUnits throws ClassCastException.
 */
package com.obdaro.android.ui.weather.view.viewholders

import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.obdaro.android.ui.weather.viewmodel.WeatherUnitPresenter
import com.obdaro.mlndata.weather.service.WeatherService.Units
import com.obdaro.mlndata.weather.service.WeatherService.Units.IMPERIAL
import com.obdaro.mlndata.weather.service.WeatherService.Units.METRIC
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.kotlin.extensions.findDrawable
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.newssynergy.farm.R

class WeatherUnitViewHolder(itemView: View) : PresentableViewHolder<WeatherUnitPresenter.View, WeatherUnitPresenter>(itemView), WeatherUnitPresenter.View {
    /**
     * Inflates wsf_unit_selector without attaching it to the parent; the holder needs no other
     * arguments.
     */
    class Factory : ViewHolderFactory<WeatherUnitViewHolder> {

        override fun getViewHolderType(): Class<WeatherUnitViewHolder> =
            WeatherUnitViewHolder::class.java

        override fun createViewHolder(parent: ViewGroup): WeatherUnitViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.wsf_unit_selector, parent, false)
            return WeatherUnitViewHolder(view)
        }

    }

    /**
     * Example: METRIC makes celsiusButton the selected one, with a primary-color fill, the
     * background text color and a description formatted with the Celsius name. fahrenheitButton
     * gets the unselected fill, the on-surface text color and the plain Fahrenheit name.
     */
    override fun setUnits(unit: Units) {
        // Both when expressions must be exhaustive over Units, so adding a unit fails compilation
        // here until it is handled.
        val (selectedButton, unselectedButton) = when(unit) {
            IMPERIAL -> fahrenheitButton to celsiusButton
            METRIC -> celsiusButton to fahrenheitButton
        }
        val (selectedName, unselectedName) = when(unit) {
            IMPERIAL -> R.string.fahrenheit to R.string.celsius
            METRIC -> R.string.celsius to R.string.fahrenheit
        }
        selectedButton.apply {
            contentDescription =
                context.getString(R.string.cd_weather_unit_selected_with_unit,
                    context.getString(selectedName))
            (background as GradientDrawable).setColor(
                ContextCompat.getColor(context, R.color.colorPrimary)
            )
        }

        unselectedButton.apply {
            contentDescription = context.getString(unselectedName)
            (background as GradientDrawable).setColor(
                ContextCompat.getColor(context, R.color.colorWeatherLocationUnselectedButton)
            )
        }

        // Text colors are set after the fills so the selected label contrasts with the primary
        // background.
        selectedButton.setTextColor(ContextCompat.getColor(context, R.color.background))
        unselectedButton.setTextColor(ContextCompat.getColor(context, R.color.colorOnSurface))
    }

    //Drawables
    private var rightButtonBackground = context.findDrawable(R.drawable.weather_right_button_background)
    /**
     * Initialized before the views and init, so both drawables exist when init assigns them.
     */
    private var leftButtonBackground = context.findDrawable(R.drawable.weather_left_button_background)

    //Views
    private val fahrenheitButton = itemView.findViewById<View>(R.id.button_fahrenheit) as? TextView
        ?: error("Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.button_fahrenheit)} and type TextView")
    /**
     * Same fail-fast lookup as fahrenheitButton: a missing view or wrong type throws
     * IllegalStateException naming the id.
     */
    private val celsiusButton = itemView.findViewById<View>(R.id.button_celsius) as? TextView
        ?: error("Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.button_celsius)} and type TextView")

    /**
     * Fahrenheit gets the right-hand background and Celsius the left-hand one. Clicks send
     * IMPERIAL or METRIC to the presenter, and the selected look waits for setUnits.
     */
    init {
        fahrenheitButton.setOnClickListener { presenter?.setUnits(IMPERIAL) }
        fahrenheitButton.background = rightButtonBackground
        celsiusButton.setOnClickListener { presenter?.setUnits(METRIC) }
        celsiusButton.background = leftButtonBackground
    }

}
