/*
 * Holds the views of the paywall meter layout as typed fields, so callers reach the title,
 * description and sign-in button without their own lookups. Both inflate methods end in bind,
 * which looks up the three required children by id and throws a NullPointerException naming the
 * first one absent. The root is cast to LinearLayout, so a layout with another root type throws
 * ClassCastException.
 */
package com.obdaro.android.mln.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdaro.android.mln.R;

/**
 * Binding for R.layout.fragment_paywall_meter: the prompt shown once the free article meter is
 * used up.
 */
public final class FragmentPaywallMeterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView meterDescription;

  @NonNull
  public final TextView meterTitle;

  @NonNull
  public final Button signInButton;

  private FragmentPaywallMeterBinding(@NonNull LinearLayout rootView,
      @NonNull TextView meterDescription, @NonNull TextView meterTitle,
      @NonNull Button signInButton) {
    this.rootView = rootView;
    this.meterDescription = meterDescription;
    this.meterTitle = meterTitle;
    this.signInButton = signInButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPaywallMeterBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the returned root is unattached and gets no layout params from a parent
    // until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPaywallMeterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the parent's layout params apply; with attachToParent true the
    // parent must not be null.
    View root = inflater.inflate(R.layout.fragment_paywall_meter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPaywallMeterBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view so a missing one can be named in the exception.
    int id;
    // Each failed lookup breaks out of this labeled block straight to the throw below; only a
    // complete set of views reaches the return.
    missingId: {
      id = R.id.meter_description;
      // The lookup is generic and typed by the variable, so a view with this id but of another
      // class fails here with ClassCastException, not the missing-view error.
      TextView meterDescription = ViewBindings.findChildViewById(rootView, id);
      if (meterDescription == null) {
        break missingId;
      }

      id = R.id.meter_title;
      TextView meterTitle = ViewBindings.findChildViewById(rootView, id);
      if (meterTitle == null) {
        break missingId;
      }

      id = R.id.sign_in_button;
      Button signInButton = ViewBindings.findChildViewById(rootView, id);
      if (signInButton == null) {
        break missingId;
      }

      // Lookups run description, title, button, so when several views are missing the exception
      // names meter_description.
      return new FragmentPaywallMeterBinding((LinearLayout) rootView, meterDescription,
          meterTitle, signInButton);
    }
    // getResourceName gives the full name in package:type/entry form, so the message reads like
    // "...:id/sign_in_button".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
