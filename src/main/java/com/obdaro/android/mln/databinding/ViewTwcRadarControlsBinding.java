/*
 * Binds the radar control panel layout, which holds two floating action buttons, an animation
 * progress bar and a RadarConditionsView. The inflate methods inflate the layout and then delegate
 * to bind, so inflation and binding of an existing root share one check. bind looks up
 * action_button, animation_progress, conditions_widget and layer_button in that order. It throws
 * as soon as one is missing, naming that id.
 */
package com.obdaro.android.mln.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.weather.radar.conditions.RadarConditionsView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Binding for R.layout.view_twc_radar_controls. FragmentTwcRadarBinding.bind also binds this
 * layout as its controls include.
 */
public final class ViewTwcRadarControlsBinding implements ViewBinding {
  /**
   * Must be a ConstraintLayout; bind casts the root to it.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FloatingActionButton actionButton;

  @NonNull
  public final ProgressBar animationProgress;

  @NonNull
  public final RadarConditionsView conditionsWidget;

  @NonNull
  public final FloatingActionButton layerButton;

  /**
   * Private; only bind constructs it, after all four views have been found.
   */
  private ViewTwcRadarControlsBinding(@NonNull ConstraintLayout rootView,
      @NonNull FloatingActionButton actionButton, @NonNull ProgressBar animationProgress,
      @NonNull RadarConditionsView conditionsWidget, @NonNull FloatingActionButton layerButton) {
    this.rootView = rootView;
    this.actionButton = actionButton;
    this.animationProgress = animationProgress;
    this.conditionsWidget = conditionsWidget;
    this.layerButton = layerButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewTwcRadarControlsBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so the result is neither attached nor given layout parameters from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewTwcRadarControlsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the parent's layout params apply; with attachToParent true the
    // parent must not be null.
    View root = inflater.inflate(R.layout.view_twc_radar_controls, parent, false);
    if (attachToParent) {
      // Attaching happens after an unattached inflation, so bind receives the new layout root
      // rather than the parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewTwcRadarControlsBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view so a missing one can be named in the exception.
    int id;
    // Each lookup sets id before testing the result, so a break leaves id pointing at the view
    // that failed.
    missingId: {
      id = R.id.action_button;
      FloatingActionButton actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      id = R.id.animation_progress;
      ProgressBar animationProgress = ViewBindings.findChildViewById(rootView, id);
      if (animationProgress == null) {
        break missingId;
      }

      id = R.id.conditions_widget;
      RadarConditionsView conditionsWidget = ViewBindings.findChildViewById(rootView, id);
      if (conditionsWidget == null) {
        break missingId;
      }

      id = R.id.layer_button;
      FloatingActionButton layerButton = ViewBindings.findChildViewById(rootView, id);
      if (layerButton == null) {
        break missingId;
      }

      // Reached only when all four lookups succeeded; the cast fails if the root is another kind
      // of view.
      return new ViewTwcRadarControlsBinding((ConstraintLayout) rootView, actionButton,
          animationProgress, conditionsWidget, layerButton);
    }
    // Reached only through a break; id names the first missing view.
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries the full resource name, for example one ending in id/layer_button when
    // only the last view is missing.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
