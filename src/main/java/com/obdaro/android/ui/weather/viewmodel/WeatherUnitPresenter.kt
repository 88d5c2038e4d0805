/*
 * Binds a temperature-unit row to the shared weather state. The view shows the state's current
 * unit, and setUnits writes a chosen unit back into the state. attachView renders once and
 * subscribes to state emissions, each re-rendering through syncState; detach releases the view and
 * the subscription.
 */
package com.obdaro.android.ui.weather.viewmodel

import com.obdaro.android.data.weather.CurrentWeatherState
import com.obdaro.android.data.weather.ObservableWeatherState
import com.obdaro.android.ui.weather.model.WeatherUnitStreamData
import com.obdaro.mlndata.weather.service.WeatherService
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter
import rx.Subscription

class WeatherUnitPresenter(
        private val state: ObservableWeatherState
) : ListPresenter<WeatherUnitPresenter.View> {

    class Factory(private val state: ObservableWeatherState
    ) : StreamAdapter.PresenterFactory<WeatherUnitStreamData, View, WeatherUnitPresenter> {
        /**
         * The stream data is ignored, so every presenter wraps the same state given to the
         * factory.
         */
        override fun createPresenter(data: WeatherUnitStreamData): WeatherUnitPresenter =
                WeatherUnitPresenter(state)

        override fun canCreate(data: WeatherUnitStreamData): Boolean = true
    }

    interface View {
        fun setUnits(unit: WeatherService.Units)
    }

    private var stateSub: Subscription? = null
    private var viewRef: View? by WeakRef<View?>()

    /**
     * The view is not updated here; it follows the state's emissions through the subscription made
     * in attachView.
     */
    fun setUnits(unit: WeatherService.Units) {
        state.temperatureUnit = unit
    }

    override fun attachView(view: View) {
        viewRef = view
        syncState(state)

        // Drops any earlier subscription so that attaching again does not stack subscriptions.
        stateSub?.unsubscribe()
        stateSub = state.asObservable
                .onBackpressureLatest()
                .retry()
                .subscribe { syncState(it) }
    }

    override fun detach() {
        viewRef = null
        stateSub?.unsubscribe()
        stateSub = null
    }

    override fun getViewType(): Class<View> {
        return View::class.java
    }

    internal fun syncState(state: CurrentWeatherState) {
        viewRef?.setUnits(state.temperatureUnit)
    }
}
