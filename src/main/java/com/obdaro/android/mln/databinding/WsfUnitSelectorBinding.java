/*
 * Gives typed access to the two text views buttonCelsius and buttonFahrenheit of the
 * wsf_unit_selector layout and to its ConstraintLayout root. inflate builds the layout and hands
 * the root to bind, which finds both text views by ID and throws a NullPointerException naming the
 * first one that is absent.
 */
package com.obdaro.android.mln.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdaro.android.mln.R;

public final class WsfUnitSelectorBinding implements ViewBinding {
  /**
   * Returned by getRoot; it holds the same object as the public rootView field.
   */
  @NonNull
  private final ConstraintLayout rootView_;

  @NonNull
  public final TextView buttonCelsius;

  @NonNull
  public final TextView buttonFahrenheit;

  /**
   * Public reference to the root; bind sets it from the same cast object as rootView_.
   */
  @NonNull
  public final ConstraintLayout rootView;

  private WsfUnitSelectorBinding(@NonNull ConstraintLayout rootView_,
      @NonNull TextView buttonCelsius, @NonNull TextView buttonFahrenheit,
      @NonNull ConstraintLayout rootView) {
    this.rootView_ = rootView_;
    this.buttonCelsius = buttonCelsius;
    this.buttonFahrenheit = buttonFahrenheit;
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView_;
  }

  @NonNull
  public static WsfUnitSelectorBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root gets no parent layout parameters and is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WsfUnitSelectorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here; when attachToParent is true it must be
    // non-null, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.wsf_unit_selector, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WsfUnitSelectorBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.button_celsius;
      TextView buttonCelsius = ViewBindings.findChildViewById(rootView, id);
      if (buttonCelsius == null) {
        break missingId;
      }

      id = R.id.button_fahrenheit;
      TextView buttonFahrenheit = ViewBindings.findChildViewById(rootView, id);
      if (buttonFahrenheit == null) {
        break missingId;
      }

      // Cast once and passed twice, so getRoot and the rootView field agree; a root of any other
      // class throws ClassCastException here.
      ConstraintLayout root = (ConstraintLayout) rootView;

      return new WsfUnitSelectorBinding(root, buttonCelsius, buttonFahrenheit, root);
    }
    // id still holds the ID whose lookup failed, so the message names, for example,
    // button_fahrenheit's full resource name when only that view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
