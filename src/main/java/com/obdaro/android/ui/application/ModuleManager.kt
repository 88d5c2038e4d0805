package com.obdaro.android.ui.application

import com.obdaro.android.di.WeatherModule
import com.obdaro.android.di.PushModule
import com.obdaro.android.di.AdModule
import com.obdaro.android.di.HomeScreenModule
import com.obdaro.android.di.ComplianceModule
import com.obdaro.android.di.OnboardingModule

/**
 * Holds the app modules the loading screen applies once they are loaded. Each is unset until then.
 * Kotlin callers read the properties; Java callers use the static getters/setters or the fields.
 */
object ModuleManager {
    @get:JvmName("weatherModuleValue") @set:JvmName("weatherModuleValue")
    lateinit var weatherModule: WeatherModule
    @JvmStatic fun getWeatherModule() = weatherModule
    @JvmStatic fun setWeatherModule(module: WeatherModule) { weatherModule = module }

    @get:JvmName("pushModuleValue") @set:JvmName("pushModuleValue")
    lateinit var pushModule: PushModule
    @JvmStatic fun getPushModule() = pushModule
    @JvmStatic fun setPushModule(module: PushModule) { pushModule = module }

    @get:JvmName("adModuleValue") @set:JvmName("adModuleValue")
    lateinit var adModule: AdModule
    @JvmStatic fun getAdModule() = adModule
    @JvmStatic fun setAdModule(module: AdModule) { adModule = module }

    @get:JvmName("homeScreenModuleValue") @set:JvmName("homeScreenModuleValue")
    lateinit var homeScreenModule: HomeScreenModule
    @JvmStatic fun getHomeScreenModule() = homeScreenModule
    @JvmStatic fun setHomeScreenModule(module: HomeScreenModule) { homeScreenModule = module }

    @get:JvmName("complianceModuleValue") @set:JvmName("complianceModuleValue")
    lateinit var complianceModule: ComplianceModule
    @JvmStatic fun getComplianceModule() = complianceModule
    @JvmStatic fun setComplianceModule(module: ComplianceModule) { complianceModule = module }

    /**
     * Not loaded: the onboarding's texts come with the app.
     */
    val onboardingModule = OnboardingModule
}
