/*
 * Configures a passive SettingsView from push, weather, compliance and app settings. Several flags
 * are captured once at construction, while the push token, push permission and alert state are
 * read again on each attachView. attachView must come first: it stores the view and sends the full
 * initial configuration. Every other method reaches the view through a nullable reference, so
 * calls made before attachView or after detachView only update presenter state or do nothing.
 */
package com.obdaro.android.ui.settings.viewmodel

import android.os.Build
import com.obdaro.android.data.weather.CurrentWeatherState
import com.obdaro.android.di.ComplianceModule
import com.obdaro.android.di.PushModule
import com.obdaro.android.di.WeatherModule
import com.obdaro.mlndata.compliance.ccpa.CcpaConfiguration
import com.obdaro.mlndata.content.SettingRetriever
import com.obdaro.mlndata.content.util.RxDataUtils
import com.obdaro.mlndata.weather.service.WeatherService
import com.google.common.base.Strings
import com.ixrotor.android.mln.kotlin.extensions.WeakRef

class SettingsPresenter(
    settings: SettingRetriever,
    private val pushModule: PushModule,
    private val weatherModule: WeatherModule,
    private val complianceModule: ComplianceModule,
    private var inDebugMode: Boolean
) {
    private val isWeatherPresent: Boolean = weatherModule.isWeatherContentPresent
    private var weatherState: CurrentWeatherState = weatherModule.state
    /**
     * Cleared by detachView; each view call uses ?. so it is skipped while no view is attached.
     */
    private var viewRef: SettingsView? by WeakRef<SettingsView>(null)
    /**
     * Computed once here, so attachView hides topics based on the modules' state at construction
     * time.
     */
    private val canCustomize = PushModule.canCustomizeAlerts(pushModule, weatherModule)
    private val shouldHideContactSupport =
        Strings.isNullOrEmpty(settings.getSettingForKey("SUPPORT_EMAIL").orNull())
    /**
     * A missing setting falls back to false; RxDataUtils.STRING_AS_BOOLEAN converts the stored
     * string to a Boolean.
     */
    private val shouldHideDoAppBranding: Boolean =
        settings.getSettingForKey("HIDE_DOAPP_BRANDING", RxDataUtils.STRING_AS_BOOLEAN).or(false)

    private fun shouldEnablePushOptions(): Boolean {
        // Options are enabled only when the app supports push and the push manager reports push as
        // enabled.
        return pushModule.doesAppSupportPush() && pushModule.pushManager.isPushEnabled
    }

    fun setPushEnabled(shouldEnable: Boolean) {
        viewRef?.setPushEnabled(shouldEnable)
        // Options follow the push manager, not shouldEnable: calling setPushEnabled(true) while
        // the manager still reports push disabled shows the switch on with the options off.
        viewRef?.setPushOptionsEnabled(shouldEnablePushOptions())
    }

    fun attachView(view: SettingsView) {
        viewRef = view
        // The push preference is hidden when there is no FCM token, or when neither push nor
        // weather alerts are allowed; a token with canPush false but weather alerts enabled still
        // shows it.
        if (!pushModule.fcmPushToken.isPresent()
            || !(pushModule.canPush || weatherModule.isWeatherAlertsEnabled)
        ) {
            viewRef?.hidePushPreference()
        } else {
            val pushEnabled = pushModule.pushManager.isPushEnabled
            viewRef?.setPushEnabled(pushEnabled)
            viewRef?.setPushOptionsEnabled(pushEnabled)
            // On API 26 and later the sound, vibrate and switch rows are hidden; on older versions
            // the push settings are hidden instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                viewRef?.hideSoundVibrate()
                viewRef?.hidePushSwitch()
            } else {
                viewRef?.hidePushSettings()
            }
            if (!canCustomize) {
                viewRef?.hideTopics()
            }
        }
        // The steps from here run whether or not the push preference was hidden.
        if (!isWeatherPresent) {
            viewRef?.hideWeatherPreference()
        }
        val tempUnit: WeatherService.Units = weatherState.getTemperatureUnit()
        viewRef?.updateSelectedUnits(tempUnit)
        viewRef?.hideDoAppBranding(shouldHideDoAppBranding)
        viewRef?.setDebugMode(inDebugMode)
        viewRef?.configureCcpa(complianceModule.ccpaConfig)
    }

    fun detachView() {
        viewRef = null
    }

    fun setWeatherUnits(units: WeatherService.Units) {
        // Stores the unit in weatherState before updating the view, so the choice is kept even
        // when no view is attached.
        weatherState.setTemperatureUnit(units)
        viewRef?.updateSelectedUnits(units)
    }

    fun setAutoPlay(autoPlayValue: String) {
        viewRef?.updateAutoPlay(autoPlayValue)
    }

    fun setDebugMode(shouldEnableDebug: Boolean) {
        // Forwards to the view only when the value actually changes, so repeating the current
        // value does nothing.
        if (inDebugMode != shouldEnableDebug) {
            inDebugMode = shouldEnableDebug
            viewRef?.setDebugMode(inDebugMode)
        }
    }

    interface SettingsView {
        fun hideDoAppBranding(shouldHide: Boolean)
        fun hidePushSettings()
        fun hideSoundVibrate()
        fun hidePushSwitch()
        fun hideTopics()
        fun hidePushPreference()
        fun hideWeatherPreference()
        fun configureCcpa(config: CcpaConfiguration?)
        fun setPushEnabled(shouldEnable: Boolean)
        fun setPushOptionsEnabled(shouldEnable: Boolean)
        fun setDebugMode(shouldShow: Boolean)
        fun updateSelectedUnits(units: WeatherService.Units?)
        fun updateAutoPlay(autoPlayValue: String?)
    }
}
