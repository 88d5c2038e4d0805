package com.obdaro.android.ui.application;

import com.obdaro.android.di.AdModule;
import com.obdaro.android.di.ComplianceModule;
import com.obdaro.android.di.HomeScreenModule;
import com.obdaro.android.di.PushModule;
import com.obdaro.android.di.WeatherModule;

/**
 * Holds the app modules the loading screen applies once they are loaded. Each is null until then.
 */
public final class ModuleManager {
  public static WeatherModule weatherModule;
  public static PushModule pushModule;
  public static AdModule adModule;
  public static HomeScreenModule homeScreenModule;
  public static ComplianceModule complianceModule;

  private ModuleManager() {
  }

  public static WeatherModule getWeatherModule() {
    return weatherModule;
  }

  public static void setWeatherModule(WeatherModule module) {
    weatherModule = module;
  }

  public static PushModule getPushModule() {
    return pushModule;
  }

  public static void setPushModule(PushModule module) {
    pushModule = module;
  }

  public static AdModule getAdModule() {
    return adModule;
  }

  public static void setAdModule(AdModule module) {
    adModule = module;
  }

  public static HomeScreenModule getHomeScreenModule() {
    return homeScreenModule;
  }

  public static void setHomeScreenModule(HomeScreenModule module) {
    homeScreenModule = module;
  }

  public static ComplianceModule getComplianceModule() {
    return complianceModule;
  }

  public static void setComplianceModule(ComplianceModule module) {
    complianceModule = module;
  }
}
