/*
 * Wraps the views of the wsf_condition_cell layout in one object, with a typed field for each
 * required child. inflate builds the layout and passes its root to bind. bind resolves eleven
 * child IDs one after another and, at the first one not found, throws a NullPointerException
 * carrying that ID's resource name. Since the constructor is private and only bind calls it, each
 * field of a returned binding is non-null.
 */
package com.obdaro.android.mln.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdaro.android.mln.R;

public final class WsfConditionCellBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Found under the ID _barrier; a Barrier is a ConstraintLayout helper that positions other
   * children rather than drawing content.
   */
  @NonNull
  public final Barrier Barrier;

  @NonNull
  public final ImageView bell;

  @NonNull
  public final ImageView conditionIcon;

  @NonNull
  public final TextView conditionName;

  @NonNull
  public final View favoritesDivider;

  @NonNull
  public final TextView favoritesTitle;

  /**
   * A nested ConstraintLayout; the lookups in bind search at any depth below the root, so views
   * inside this section are found as well.
   */
  @NonNull
  public final ConstraintLayout headerSection;

  @NonNull
  public final TextView locationName;

  @NonNull
  public final ImageView nearMeIcon;

  @NonNull
  public final TextView temperature;

  @NonNull
  public final TextView weatherCardDefaultText;

  /**
   * Reached only from bind, after all eleven lookups have returned non-null views.
   */
  private WsfConditionCellBinding(@NonNull ConstraintLayout rootView, @NonNull Barrier Barrier,
      @NonNull ImageView bell, @NonNull ImageView conditionIcon, @NonNull TextView conditionName,
      @NonNull View favoritesDivider, @NonNull TextView favoritesTitle,
      @NonNull ConstraintLayout headerSection, @NonNull TextView locationName,
      @NonNull ImageView nearMeIcon, @NonNull TextView temperature,
      @NonNull TextView weatherCardDefaultText) {
    this.rootView = rootView;
    this.Barrier = Barrier;
    this.bell = bell;
    this.conditionIcon = conditionIcon;
    this.conditionName = conditionName;
    this.favoritesDivider = favoritesDivider;
    this.favoritesTitle = favoritesTitle;
    this.headerSection = headerSection;
    this.locationName = locationName;
    this.nearMeIcon = nearMeIcon;
    this.temperature = temperature;
    this.weatherCardDefaultText = weatherCardDefaultText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WsfConditionCellBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root gets no layout parameters from one and stays detached until the
    // caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WsfConditionCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the parent only supplies layout parameters; attaching happens on
    // the next step, which needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.wsf_condition_cell, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WsfConditionCellBinding bind(@NonNull View rootView) {
    int id;
    // Labeled block: a null from any lookup breaks out to the throw, leaving id set to the ID that
    // was missing.
    missingId: {
      id = R.id._barrier;
      Barrier Barrier = ViewBindings.findChildViewById(rootView, id);
      if (Barrier == null) {
        break missingId;
      }

      id = R.id.bell;
      ImageView bell = ViewBindings.findChildViewById(rootView, id);
      if (bell == null) {
        break missingId;
      }

      id = R.id.condition_icon;
      ImageView conditionIcon = ViewBindings.findChildViewById(rootView, id);
      if (conditionIcon == null) {
        break missingId;
      }

      id = R.id.condition_name;
      TextView conditionName = ViewBindings.findChildViewById(rootView, id);
      if (conditionName == null) {
        break missingId;
      }

      id = R.id.favorites_divider;
      View favoritesDivider = ViewBindings.findChildViewById(rootView, id);
      if (favoritesDivider == null) {
        break missingId;
      }

      id = R.id.favorites_title;
      TextView favoritesTitle = ViewBindings.findChildViewById(rootView, id);
      if (favoritesTitle == null) {
        break missingId;
      }

      id = R.id.header_section;
      ConstraintLayout headerSection = ViewBindings.findChildViewById(rootView, id);
      if (headerSection == null) {
        break missingId;
      }

      id = R.id.location_name;
      TextView locationName = ViewBindings.findChildViewById(rootView, id);
      if (locationName == null) {
        break missingId;
      }

      id = R.id.near_me_icon;
      ImageView nearMeIcon = ViewBindings.findChildViewById(rootView, id);
      if (nearMeIcon == null) {
        break missingId;
      }

      id = R.id.temperature;
      TextView temperature = ViewBindings.findChildViewById(rootView, id);
      if (temperature == null) {
        break missingId;
      }

      id = R.id.weather_card_default_text;
      TextView weatherCardDefaultText = ViewBindings.findChildViewById(rootView, id);
      if (weatherCardDefaultText == null) {
        break missingId;
      }

      // The root is cast only here, so a root of another class throws ClassCastException, but only
      // after all eleven lookups have succeeded.
      return new WsfConditionCellBinding((ConstraintLayout) rootView, Barrier, bell, conditionIcon,
          conditionName, favoritesDivider, favoritesTitle, headerSection, locationName, nearMeIcon,
          temperature, weatherCardDefaultText);
    }
    // Example: if bell is missing, id is still R.id.bell, and the message appends that ID's full
    // resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
