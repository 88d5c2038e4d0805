/*
 * Holds typed references to the views of the widget_home_screen_weather layout so callers can
 * reach them without looking each one up. An instance comes from inflate, which inflates the
 * layout and hands its root to bind, or from bind directly with a view that is already inflated.
 * bind looks up each required child by resource ID in a fixed order and stops at the first one
 * that is absent, throwing a NullPointerException that names that ID, so every field of a returned
 * binding is non-null. The root must be a ConstraintLayout, because bind casts it.
 */
package com.obdaro.android.mln.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdaro.android.mln.R;
import com.obdaro.android.ui.homescreen.views.utils.WeatherForecastView;

public final class WidgetHomeScreenWeatherBinding implements ViewBinding {
  /**
   * Returned by getRoot; when built through bind it is the same object as weatherWidget.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView conditionIcon;

  @NonNull
  public final TextView currentConditionText;

  @NonNull
  public final View currentDivider;

  @NonNull
  public final TextView currentTemp;

  /**
   * Typed as WeatherForecastView, so the view found under the forecasts ID must be of that class,
   * or the assignment in bind fails with ClassCastException.
   */
  @NonNull
  public final WeatherForecastView forecasts;

  @NonNull
  public final TextView rightNow;

  @NonNull
  public final ImageView spinnerImage;

  /**
   * Not looked up among the children: bind fills it with the root itself.
   */
  @NonNull
  public final ConstraintLayout weatherWidget;

  @NonNull
  public final ConstraintLayout widgetHomeScreenWeatherChangeLocation;

  @NonNull
  public final ImageView widgetHomeScreenWeatherChangeLocationIcon;

  @NonNull
  public final TextView widgetHomeScreenWeatherChangeLocationText;

  @NonNull
  public final TextView widgetHomeScreenWeatherLocationName;

  /**
   * Private, so instances only come from bind, which has already checked that no argument is null.
   */
  private WidgetHomeScreenWeatherBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView conditionIcon, @NonNull TextView currentConditionText,
      @NonNull View currentDivider, @NonNull TextView currentTemp,
      @NonNull WeatherForecastView forecasts, @NonNull TextView rightNow,
      @NonNull ImageView spinnerImage, @NonNull ConstraintLayout weatherWidget,
      @NonNull ConstraintLayout widgetHomeScreenWeatherChangeLocation,
      @NonNull ImageView widgetHomeScreenWeatherChangeLocationIcon,
      @NonNull TextView widgetHomeScreenWeatherChangeLocationText,
      @NonNull TextView widgetHomeScreenWeatherLocationName) {
    this.rootView = rootView;
    this.conditionIcon = conditionIcon;
    this.currentConditionText = currentConditionText;
    this.currentDivider = currentDivider;
    this.currentTemp = currentTemp;
    this.forecasts = forecasts;
    this.rightNow = rightNow;
    this.spinnerImage = spinnerImage;
    this.weatherWidget = weatherWidget;
    this.widgetHomeScreenWeatherChangeLocation = widgetHomeScreenWeatherChangeLocation;
    this.widgetHomeScreenWeatherChangeLocationIcon = widgetHomeScreenWeatherChangeLocationIcon;
    this.widgetHomeScreenWeatherChangeLocationText = widgetHomeScreenWeatherChangeLocationText;
    this.widgetHomeScreenWeatherLocationName = widgetHomeScreenWeatherLocationName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetHomeScreenWeatherBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the inflated root gets no layout parameters from a parent and is not
    // attached; the caller must add it to a hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetHomeScreenWeatherBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given with attachToRoot false so it can supply layout parameters for the root
    // while attaching is done separately; if attachToParent is true, parent must be non-null or
    // addView throws NullPointerException.
    View root = inflater.inflate(R.layout.widget_home_screen_weather, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetHomeScreenWeatherBinding bind(@NonNull View rootView) {
    // Keeps the ID being resolved, so after a break it still names the first missing view for the
    // error message.
    int id;
    // Labeled block: any failed lookup breaks out to the throw after it, and reaching the return
    // means every lookup succeeded.
    missingId: {
      id = R.id.condition_icon;
      ImageView conditionIcon = ViewBindings.findChildViewById(rootView, id);
      if (conditionIcon == null) {
        break missingId;
      }

      id = R.id.current_condition_text;
      TextView currentConditionText = ViewBindings.findChildViewById(rootView, id);
      if (currentConditionText == null) {
        break missingId;
      }

      id = R.id.current_divider;
      View currentDivider = ViewBindings.findChildViewById(rootView, id);
      if (currentDivider == null) {
        break missingId;
      }

      id = R.id.current_temp;
      TextView currentTemp = ViewBindings.findChildViewById(rootView, id);
      if (currentTemp == null) {
        break missingId;
      }

      id = R.id.forecasts;
      WeatherForecastView forecasts = ViewBindings.findChildViewById(rootView, id);
      if (forecasts == null) {
        break missingId;
      }

      id = R.id.right_now;
      TextView rightNow = ViewBindings.findChildViewById(rootView, id);
      if (rightNow == null) {
        break missingId;
      }

      id = R.id.spinner_image;
      ImageView spinnerImage = ViewBindings.findChildViewById(rootView, id);
      if (spinnerImage == null) {
        break missingId;
      }

      // The root is cast rather than searched for, so a root that is not a ConstraintLayout throws
      // ClassCastException here, after the first seven lookups have passed.
      ConstraintLayout weatherWidget = (ConstraintLayout) rootView;

      id = R.id.widget_home_screen_weather_change_location;
      ConstraintLayout widgetHomeScreenWeatherChangeLocation = ViewBindings.findChildViewById(rootView, id);
      if (widgetHomeScreenWeatherChangeLocation == null) {
        break missingId;
      }

      id = R.id.widget_home_screen_weather_change_location_icon;
      ImageView widgetHomeScreenWeatherChangeLocationIcon = ViewBindings.findChildViewById(rootView, id);
      if (widgetHomeScreenWeatherChangeLocationIcon == null) {
        break missingId;
      }

      id = R.id.widget_home_screen_weather_change_location_text;
      TextView widgetHomeScreenWeatherChangeLocationText = ViewBindings.findChildViewById(rootView, id);
      if (widgetHomeScreenWeatherChangeLocationText == null) {
        break missingId;
      }

      id = R.id.widget_home_screen_weather_location_name;
      TextView widgetHomeScreenWeatherLocationName = ViewBindings.findChildViewById(rootView, id);
      if (widgetHomeScreenWeatherLocationName == null) {
        break missingId;
      }

      return new WidgetHomeScreenWeatherBinding((ConstraintLayout) rootView, conditionIcon,
          currentConditionText, currentDivider, currentTemp, forecasts, rightNow, spinnerImage,
          weatherWidget, widgetHomeScreenWeatherChangeLocation, widgetHomeScreenWeatherChangeLocationIcon,
          widgetHomeScreenWeatherChangeLocationText, widgetHomeScreenWeatherLocationName);
    }
    // Example: if current_temp is absent, id still holds R.id.current_temp and the message ends
    // with its full resource name in package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
