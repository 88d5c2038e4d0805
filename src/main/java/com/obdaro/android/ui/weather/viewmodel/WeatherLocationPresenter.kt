/*
 * Drives one weather-location list row. It resolves the row's channel from the shared weather
 * state, requests alert conditions for that channel, and sends location, conditions, temperature,
 * selection and push state to a weakly held view. attachView renders what is cached at once, then
 * subscribes to state changes, each of which runs syncWeatherState; detach drops the view and the
 * subscription. The constructor, syncWeatherState and onAlertConditions share channelId and
 * conditions: when the resolved channel id changes, the cached conditions are cleared and
 * requested again. The push state shown is the channel's own state, gated by the main push flag
 * that refreshPushState supplies.
 */
package com.obdaro.android.ui.weather.viewmodel

import com.obdaro.android.data.weather.CurrentWeatherState
import com.obdaro.android.data.weather.ObservableWeatherState
import com.obdaro.android.domain.WeatherAlertConditionsInteractor
import com.obdaro.android.domain.WeatherAlertConditionsInteractor.AlertConditions
import com.obdaro.android.ui.weather.model.WeatherLocationStreamData
import com.obdaro.android.ui.weather.model.WeatherLocationStreamData.PushState
import com.obdaro.mlndata.channels.ChannelManager
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.obdaro.mlndata.weather.service.WeatherService
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter
import rx.Subscription

class WeatherLocationPresenter(
        private val data: WeatherLocationStreamData,
        private val state: ObservableWeatherState,
        private val manager: ChannelManager<WeatherContentChannel>,
        private val conditionInteractor: WeatherAlertConditionsInteractor
) : ListPresenter<WeatherLocationPresenter.View>,
        WeatherAlertConditionsInteractor.OnAlertConditions {

    class Factory(
            private val state: ObservableWeatherState,
            private val manager: ChannelManager<WeatherContentChannel>,
            private val service: WeatherService
    ) : StreamAdapter.PresenterFactory<WeatherLocationStreamData, View, WeatherLocationPresenter> {
        /**
         * Each presenter gets its own conditions interactor built on the service, while state and
         * manager are passed to every presenter this factory creates.
         */
        override fun createPresenter(data: WeatherLocationStreamData): WeatherLocationPresenter {
            val conditions = WeatherAlertConditionsInteractor.Impl(service)
            return WeatherLocationPresenter(data, state, manager, conditions)
        }

        override fun canCreate(data: WeatherLocationStreamData): Boolean = true
    }

    interface View {
        fun setLocationInfo(channelName: String?, channelId: String, type: WeatherLocationStreamData.Type)
        fun setConditions(updateTime: Long, description: String, iconUrl: String, alert: String?)
        fun clearConditions(error: String?)
        fun setTemperature(temperature: Int)
        fun setSelected(isSelected: Boolean, isNewSelection: Boolean)
        fun setPushState(state: WeatherLocationStreamData.PushState)
        fun checkPushEnabled()
        fun setChannelSubscribed(channelId: String, isSubscribed: Boolean)
    }

    /**
     * Set only by refreshPushState; until then any ON channel push state is shown as OFF.
     */
    private var isMainPushEnabled = false
    private var stateUpdateSub: Subscription? = null
    /**
     * When channel resolution throws IllegalStateException the id starts empty, and
     * syncWeatherState replaces it with the first resolved id that differs.
     */
    private var channelId = try {
        data.getChannel(state, manager).id
    } catch (e: IllegalStateException) {
        ""
    }
    /**
     * Latest result from the interactor; null until one arrives and again after the channel id
     * changes.
     */
    private var conditions: AlertConditions? = null
    /**
     * Held through WeakRef, so every view call is null-safe and is skipped once the view is gone
     * or detached.
     */
    private var viewRef: View?
            by WeakRef(null)

    init {
        try {
            // Throws IllegalStateException when the channel cannot be resolved yet.
            refreshConditionData()
        } catch (e: IllegalStateException) {
            // Requested once the channel resolves in syncWeatherState
        }
    }

    /**
     * Stores the selection through data, then marks the view as a new selection (true, true),
     * whereas syncWeatherState passes false for the second flag.
     */
    fun setAsSelectedLocation() {
        data.setSelected(state, manager)
        viewRef?.setSelected(true, true)
    }

    /**
     * Throws IllegalStateException if the channel cannot be resolved; the result comes back later
     * through onAlertConditions.
     */
    fun refreshConditionData() {
        val id = data.getChannel(state, manager).id
        conditionInteractor.requestAlertConditions(id, this)
    }

    /**
     * Only Managed data carries a channel id to subscribe or unsubscribe; the push state is
     * re-synced in every case.
     */
    fun setPushEnabled(enabled: Boolean) {
        if (data is WeatherLocationStreamData.Managed) {
            viewRef?.setChannelSubscribed(data.channelId, enabled)
        }
        syncPushState()
    }

    fun checkPushEnabled() {
        viewRef?.checkPushEnabled()
    }

    /**
     * Stores the main flag in every case but re-renders only when the channel is managed.
     */
    fun refreshPushState(isMainEnabled: Boolean) {
        isMainPushEnabled = isMainEnabled
        if (data.isManaged(manager)) {
            syncPushState()
        }
    }

    /**
     * The view is stored first so the sync calls reach it; cached push state, conditions and
     * weather state render at once, then any earlier subscription is dropped so one attach holds
     * one subscription.
     */
    override fun attachView(view: View) {
        viewRef = view
        syncPushState()
        syncConditions(view, conditions)
        syncWeatherState(state)

        stateUpdateSub?.unsubscribe()
        // Keeps only the newest state under backpressure and resubscribes after an error so
        // updates keep flowing.
        stateUpdateSub = state.asObservable
                .onBackpressureLatest()
                .retry()
                .subscribe { syncWeatherState(it) }
    }

    override fun detach() {
        viewRef = null
        stateUpdateSub?.unsubscribe()
        stateUpdateSub = null
    }

    override fun getViewType(): Class<View> {
        return View::class.java
    }

    /**
     * Can arrive while no view is attached; the result is cached and rendered on the next
     * attachView.
     */
    override fun onAlertConditions(alertConditions: AlertConditions) {
        conditions = alertConditions
        viewRef?.let { syncConditions(it, conditions) }
    }

    /**
     * Null and unknown condition types clear the view with no message, ServiceError clears it with
     * its message, and Result sets conditions plus the temperature in the state's current unit.
     */
    private fun syncConditions(view: View, conditions: AlertConditions?) {
        if (conditions == null) {
            view.clearConditions(null)
        } else if (conditions is AlertConditions.ServiceError) {
            view.clearConditions(conditions.message)
        } else if (conditions is AlertConditions.Result) {
            view.setConditions(
                    conditions.updateTime, conditions.description, conditions.icon,
                    conditions.alertTitle
            )
            view.setTemperature(conditions.getTemp(state.temperatureUnit))
        } else {
            view.clearConditions(null)
        }
    }

    /**
     * Runs once on attach and again for every emitted state.
     */
    internal fun syncWeatherState(state: CurrentWeatherState) {
        viewRef?.setSelected(data.isSelected(state), false)

        // The channel may not be resolvable for the current state
        val info = try {
            data.getChannel(state, manager)
        } catch (e: IllegalStateException) {
            null
        }
        if (info != null) {
            // For example, if the channel switches from A to B, the conditions cached for A are
            // cleared from the cache and the view before the conditions for B are requested.
            if (info.id != channelId) {
                channelId = info.id
                conditions = null
                viewRef?.let { syncConditions(it, null) }
                refreshConditionData()
            }
            viewRef?.setLocationInfo(info.name, info.id, data.getChannelType(state))
        }
        (this.conditions as? AlertConditions.Result)?.let { result ->
            viewRef?.setTemperature(result.getTemp(state.temperatureUnit))
        }
    }

    /**
     * Reads the channel's push state from data on every call rather than caching it.
     */
    private fun syncPushState() {
        var pushState = data.getPushState(manager)
        // Channel push only shows as on while main push is enabled
        if (pushState == PushState.ON && !isMainPushEnabled) {
            pushState = PushState.OFF
        }
        viewRef?.setPushState(pushState)
    }
}
