/*
 * Wraps the weather_channel_search_layout layout, whose root is a WeatherSearchCompleteView and
 * which exposes no child views. inflate builds that root and passes it to bind, which only checks
 * it for null and casts it. getRoot returns that root.
 */
package com.obdaro.android.mln.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.obdaro.android.mln.R;
import com.obdaro.android.ui.weather.view.WeatherSearchCompleteView;

public final class WeatherChannelSearchLayoutBinding implements ViewBinding {
  @NonNull
  private final WeatherSearchCompleteView rootView;

  private WeatherChannelSearchLayoutBinding(@NonNull WeatherSearchCompleteView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public WeatherSearchCompleteView getRoot() {
    return rootView;
  }

  @NonNull
  public static WeatherChannelSearchLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WeatherChannelSearchLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps attaching out of the inflater; addView below handles it, so attachToParent true
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.weather_channel_search_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WeatherChannelSearchLayoutBinding bind(@NonNull View rootView) {
    // With no child lookups there is no ID to report, so the only checks are this null test and
    // the cast below, which throws ClassCastException for any other root type.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new WeatherChannelSearchLayoutBinding((WeatherSearchCompleteView) rootView);
  }
}
