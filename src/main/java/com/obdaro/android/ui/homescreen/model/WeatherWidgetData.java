/*
 * Value holder for a weather widget: location, units, current conditions and a list of per-day
 * forecasts. The nested Conditions and Forecast classes expose public final fields, and high and
 * low are Guava Optionals so either bound can be absent.
 */
package com.obdaro.android.ui.homescreen.model;

import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class WeatherWidgetData  {
  public static class Conditions {
    public final String iconUrl;
    public final String condition;
    public final int temperature;
    public final Optional<Integer> high;
    public final Optional<Integer> low;

    public Conditions(String iconUrl, String condition, int temperature, Optional<Integer> high, Optional<Integer> low) {
      this.iconUrl = iconUrl;
      this.condition = condition;
      this.temperature = temperature;
      this.high = high;
      this.low = low;
    }
  }

  public static class Forecast {
    public final String dayOfWeek;
    public final int temperature;
    public final String iconUrl;

    public Forecast(String dayOfWeek, int temperature, String iconUrl) {
      this.dayOfWeek = dayOfWeek;
      this.temperature = temperature;
      this.iconUrl = iconUrl;
    }
  }

  private final String location;
  private final WeatherService.Units units;
  private final Conditions conditions;
  private final List<Forecast> forecasts;

  public WeatherWidgetData(String location, WeatherService.Units units, Conditions conditions, List<Forecast> forecasts) {
    this.location = location;
    this.units = units;
    this.conditions = conditions;
    // ImmutableList.copyOf snapshots the list, so later changes to the caller's list don't show
    // through and getForecasts returns a list that cannot be modified. It throws on a null list or
    // on any null element.
    this.forecasts = ImmutableList.copyOf(forecasts);
  }

  public String getLocation() {
    return location;
  }

  public WeatherService.Units getUnits() {
    return units;
  }

  public Conditions getConditions() {
    return conditions;
  }

  public List<Forecast> getForecasts() {
    return forecasts;
  }
}
