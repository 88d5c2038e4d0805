/*
 * Stream item describing a weather card by URI, target channel id and units, with slots that cache
 * the loaded channel and daily forecast. Its id is computed once in the constructor from channel
 * id and units alone, so two items with the same pair share an id whatever their URI.
 */
package com.obdaro.android.ui.homescreen.model;

import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.obdaro.mlndata.weather.service.data.v1.DailyForecastData;
import com.google.common.base.Strings;
import com.ixrotor.android.mln.streams.adapter.StreamData;

public class WeatherStreamData implements StreamData, StreamData.Spannable {
  public static final String TAG = "WeatherStreamData";

  /**
   * Fallback id used when channel id and units add no text, e.g. when both are null.
   */
  private static final String CURRENT_WEATHER_CHANNEL_ID = TAG + ".CURRENT_WEATHER_CHANNEL_ID:";
  public final MlnUri weatherUri;
  public final String targetChannelId;
  public final WeatherService.Units targetUnits;

  private final String dataId;

  private WeatherContentChannel channel;
  private DailyForecastData forecastData;

  public WeatherStreamData(final MlnUri weatherUri,
                           final String targetChannelId,
                           final WeatherService.Units targetUnits) {
    this.weatherUri = weatherUri;
    this.targetChannelId = targetChannelId;
    this.targetUnits = targetUnits;

    // Must run after the three fields are set, since createId reads them.
    dataId = createId();
  }

  @Override
  public String getId() {
    return dataId;
  }

  @Override
  public boolean isWide() {
    return true;
  }

  public void saveChannel(final WeatherContentChannel channel) {
    this.channel = channel;
  }

  public WeatherContentChannel getSavedChannel() {
    return channel;
  }

  public void saveForecastData(DailyForecastData forecastData) {
    this.forecastData = forecastData;
  }

  public DailyForecastData getSavedForecastData() {
    return forecastData;
  }

  private String createId() {
    final StringBuilder sb = new StringBuilder();

    if (targetChannelId != null) {
      sb.append(targetChannelId);
    }

    if (targetUnits != null) {
      // Appended with no separator after the channel id, so the id is the channel id's text
      // followed by the units' toString.
      sb.append(targetUnits);
    }

    final String id = sb.toString();
    return Strings.isNullOrEmpty(id) ? CURRENT_WEATHER_CHANNEL_ID : id;
  }
}
