/*
 * Holds the radar layout's views as typed fields: the map view, the legend with its backing, the
 * timestamp, and the included controls as their own nested binding. bind looks them up in a fixed
 * order (controls, legend, legend backing, map view, timestamp) and throws a NullPointerException
 * naming the first id it cannot find. The controls are bound as soon as they are found, so a fault
 * inside the included layout surfaces before the legend is even checked. The root is cast to
 * ConstraintLayout.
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
import com.wsi.mapsdk.map.WSIMapView;

/**
 * Binding for R.layout.fragment_twc_radar: the map, its legend and timestamp, and the controls
 * include as a nested ViewTwcRadarControlsBinding.
 */
public final class FragmentTwcRadarBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ViewTwcRadarControlsBinding controls;

  @NonNull
  public final ImageView legend;

  /**
   * Typed as plain View, so only View methods are available on it without a cast.
   */
  @NonNull
  public final View legendBacking;

  @NonNull
  public final WSIMapView mapView;

  @NonNull
  public final TextView timestamp;

  private FragmentTwcRadarBinding(@NonNull ConstraintLayout rootView,
      @NonNull ViewTwcRadarControlsBinding controls, @NonNull ImageView legend,
      @NonNull View legendBacking, @NonNull WSIMapView mapView, @NonNull TextView timestamp) {
    this.rootView = rootView;
    this.controls = controls;
    this.legend = legend;
    this.legendBacking = legendBacking;
    this.mapView = mapView;
    this.timestamp = timestamp;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTwcRadarBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the returned root is unattached and gets no layout params from a parent
    // until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTwcRadarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the parent's layout params apply; with attachToParent true the
    // parent must not be null.
    View root = inflater.inflate(R.layout.fragment_twc_radar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTwcRadarBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view so a missing one can be named in the exception.
    int id;
    // Each failed lookup breaks out of this labeled block straight to the throw below; only when
    // all five views are found does the return run.
    missingId: {
      id = R.id.controls;
      // Only the include's root is checked here; the views inside it are checked by the nested
      // bind.
      View controls = ViewBindings.findChildViewById(rootView, id);
      if (controls == null) {
        break missingId;
      }
      // Can itself throw if the included layout lacks one of its controls.
      ViewTwcRadarControlsBinding binding_controls = ViewTwcRadarControlsBinding.bind(controls);

      id = R.id.legend;
      ImageView legend = ViewBindings.findChildViewById(rootView, id);
      if (legend == null) {
        break missingId;
      }

      id = R.id.legend_backing;
      View legendBacking = ViewBindings.findChildViewById(rootView, id);
      if (legendBacking == null) {
        break missingId;
      }

      id = R.id.map_view;
      // The lookup is generic and typed by the variable, so a view with this id that is not a
      // WSIMapView fails with ClassCastException, not the missing-view error.
      WSIMapView mapView = ViewBindings.findChildViewById(rootView, id);
      if (mapView == null) {
        break missingId;
      }

      id = R.id.timestamp;
      TextView timestamp = ViewBindings.findChildViewById(rootView, id);
      if (timestamp == null) {
        break missingId;
      }

      // The controls field holds the nested binding, not the raw view found above, so callers
      // reach the controls through it.
      return new FragmentTwcRadarBinding((ConstraintLayout) rootView, binding_controls, legend,
          legendBacking, mapView, timestamp);
    }
    // For example, with the map view missing but everything before it present, id still holds
    // map_view and the message ends in ":id/map_view".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
