/*
 * Fetches a channel's current weather conditions together with its most important active alert,
 * and hands one combined result to a listener on the Android main thread.
 * Impl.requestAlertConditions builds two Singles from WeatherService, zips them, and passes the
 * pair through parse, which yields either a Result or a ServiceError. The one subscription field
 * is shared by requestAlertConditions and cancel, so a new request drops the previous one and
 * cancel stops any pending delivery.
 */
package com.obdaro.android.domain

import com.obdaro.mlndata.weather.service.WeatherService
import com.obdaro.mlndata.weather.service.data.v1.AlertSeverity
import com.obdaro.mlndata.weather.service.data.v1.CurrentCondition
import com.obdaro.mlndata.weather.service.util.Alerts
import java.util.NoSuchElementException
import kotlin.math.roundToInt
import org.threeten.bp.ZonedDateTime
import rx.Observable
import rx.Single
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber

interface WeatherAlertConditionsInteractor {
    sealed class AlertConditions {
        /**
         * Holds both temperature units so a caller can choose one later without a new request;
         * alertTitle is null when no qualifying alert was found.
         */
        data class Result(
                val updateTime:Long,
                val description:String,
                val icon:String,
                val alertTitle:String?,
                private val fahrenheit:Int,
                private val celsius:Int
        ):AlertConditions() {
            fun getTemp(units:WeatherService.Units):Int {
                return when(units) {
                    WeatherService.Units.IMPERIAL -> fahrenheit
                    WeatherService.Units.METRIC -> celsius
                }
            }
        }

        /**
         * Carries the throwable's message, which may be null, or a fixed text when parse finds a
         * required field missing.
         */
        data class ServiceError(val message: String?):AlertConditions()
    }

    interface OnAlertConditions {
        fun onAlertConditions(alertConditions:AlertConditions)
    }

    fun requestAlertConditions(channelId:String, listener: OnAlertConditions)

    fun cancel()

    class Impl(private val service:WeatherService):WeatherAlertConditionsInteractor {
        private data class AlertHolder(val alertTitle:String?)

        // Only the latest request's subscription is kept; it is null before the first request and
        // after cancel.
        private var subscription:Subscription? = null

        override fun cancel() {
            subscription?.unsubscribe()
            subscription = null
        }

        override fun requestAlertConditions(channelId:String, listener: OnAlertConditions) {
            // Unsubscribing first keeps an earlier, slower request from calling its listener after
            // this one has started.
            subscription?.unsubscribe()
            val currentConditions = service.getCurrentConditions(channelId).toSingle()
            // reduce the active, moderate-or-worse alerts to the single most important one
            val alerts = service.getAlertsForChannel(channelId)
                    .filter(Alerts.filterExpiredAlerts(ZonedDateTime.now()))
                    .filter(Alerts.filterMinimumSeverity(AlertSeverity.MODERATE))
                    .scan(Alerts.GET_MOST_IMPORTANT)
                    .last()
                    .map { aler ->
                        AlertHolder(aler.title)
                    }
                    .switchIfEmpty(Observable.just(AlertHolder(null)))
                    .toSingle()
                    .onErrorReturn { t ->
                        if (t !is NoSuchElementException) {
                            Timber.w(t, "Failure while attempting to get alerts")
                        }
                        // Every alert failure ends here with an untitled holder, with
                        // NoSuchElementException left unlogged, so a missing alert never fails the
                        // zipped result.
                        AlertHolder(null)
                    }
            // zip emits only after both Singles succeed; a failure of the current-conditions
            // request goes to the error callback below.
            subscription = Single.zip(currentConditions, alerts, { conditions, alert ->
                parse(conditions, alert)
            }).observeOn(AndroidSchedulers.mainThread()).subscribe({ dataHolder ->
                listener.onAlertConditions(dataHolder)
            }, { error ->
                Timber.w(error, "Error when requesting alert conditions")
                listener.onAlertConditions(AlertConditions.ServiceError(error.message))
            })
        }

        // Returns a Result only when timestamp, label, icon URL and both temperatures are present;
        // temperatures are rounded to the nearest integer, so 71.6 becomes 72.
        private fun parse(conditions:CurrentCondition, alert:AlertHolder):AlertConditions {
            val timestamp = conditions.timestamp?.epoch
            val description = conditions.conditions?.label
            val icon = conditions.conditions?.icon?.url
            val fahrenheit = conditions.temperature?.fahrenheitTemp?.roundToInt()
            val celsius = conditions.temperature?.celsiusTemp?.roundToInt()
            return if (timestamp != null && description != null && icon != null && fahrenheit != null && celsius != null) {
                AlertConditions.Result(timestamp, description, icon, alert.alertTitle, fahrenheit, celsius)
            } else {
                AlertConditions.ServiceError("Invalid response, missing required field")
            }
        }
    }
}
