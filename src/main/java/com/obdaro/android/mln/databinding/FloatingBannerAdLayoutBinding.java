/*
 * Wraps the floating_banner_ad_layout resource, whose root is itself a FloatingBannerAdView. The
 * binding therefore has no child lookups, and getRoot() and adView return the same object.
 */
package com.obdaro.android.mln.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.obdaro.android.mln.R;
import com.obdaro.android.ui.components.FloatingBannerAdView;

public final class FloatingBannerAdLayoutBinding implements ViewBinding {
  @NonNull
  private final FloatingBannerAdView rootView;

  @NonNull
  public final FloatingBannerAdView adView;

  private FloatingBannerAdLayoutBinding(@NonNull FloatingBannerAdView rootView,
      @NonNull FloatingBannerAdView adView) {
    this.rootView = rootView;
    this.adView = adView;
  }

  @Override
  @NonNull
  public FloatingBannerAdView getRoot() {
    return rootView;
  }

  @NonNull
  public static FloatingBannerAdLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FloatingBannerAdLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.floating_banner_ad_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FloatingBannerAdLayoutBinding bind(@NonNull View rootView) {
    // No lookup dereferences rootView here, so without this check a null root would pass the cast
    // and yield a binding with null fields. The check fails fast instead, with the message
    // rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the root is any other view type.
    FloatingBannerAdView adView = (FloatingBannerAdView) rootView;

    return new FloatingBannerAdLayoutBinding((FloatingBannerAdView) rootView, adView);
  }
}
