/*
 * Binds the preference_widget_radio layout, whose root is a RadioButton. bind casts that root once
 * for the checkbox field and again for rootView, so both refer to the same button; inflate only
 * chooses the layout and optionally attaches it.
 */
package com.obdaro.android.mln.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.obdaro.android.mln.R;

public final class PreferenceWidgetRadioBinding implements ViewBinding {
  @NonNull
  private final RadioButton rootView;

  @NonNull
  public final RadioButton checkbox;

  private PreferenceWidgetRadioBinding(@NonNull RadioButton rootView,
      @NonNull RadioButton checkbox) {
    this.rootView = rootView;
    this.checkbox = checkbox;
  }

  @NonNull
  @Override
  public RadioButton getRoot() {
    return rootView;
  }

  @NonNull
  public static PreferenceWidgetRadioBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PreferenceWidgetRadioBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is passed to the inflater as false, so the view is added only by the explicit
    // addView below, after the inflater has applied layout params from parent.
    View root = inflater.inflate(R.layout.preference_widget_radio, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PreferenceWidgetRadioBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    RadioButton checkbox = (RadioButton) rootView;

    return new PreferenceWidgetRadioBinding((RadioButton) rootView, checkbox);
  }
}
