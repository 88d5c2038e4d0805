/*
 * Wires banner_ad_layout, a ConstraintLayout root holding a divider, a BannerAdView and a title,
 * to final fields. inflate creates a fresh copy, attaches it if asked and then calls bind; bind
 * wires an existing root. Three children are looked up by id, while the container field is simply
 * the root itself.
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
import com.obdaro.android.ui.ads.views.BannerAdView;

public final class BannerAdLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The capitalised field name comes from the id _divider and is used as it stands.
   */
  @NonNull
  public final View Divider;

  @NonNull
  public final BannerAdView adView;

  /**
   * The same object that getRoot returns, under a second name.
   */
  @NonNull
  public final ConstraintLayout adViewContainer;

  @NonNull
  public final TextView bannerAdLayoutTitle;

  private BannerAdLayoutBinding(@NonNull ConstraintLayout rootView, @NonNull View Divider,
      @NonNull BannerAdView adView, @NonNull ConstraintLayout adViewContainer,
      @NonNull TextView bannerAdLayoutTitle) {
    this.rootView = rootView;
    this.Divider = Divider;
    this.adView = adView;
    this.adViewContainer = adViewContainer;
    this.bannerAdLayoutTitle = bannerAdLayoutTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BannerAdLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BannerAdLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. If attachToParent is true, parent must be
    // non-null or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.banner_ad_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BannerAdLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id._divider;
      View Divider = ViewBindings.findChildViewById(rootView, id);
      if (Divider == null) {
        break missingId;
      }

      id = R.id.adView;
      BannerAdView adView = ViewBindings.findChildViewById(rootView, id);
      if (adView == null) {
        break missingId;
      }

      // The container id belongs to the root, so it is taken by a cast and is never looked up; it
      // can never be the id reported missing. A root that is not a ConstraintLayout throws a
      // ClassCastException here, after _divider and adView were found.
      ConstraintLayout adViewContainer = (ConstraintLayout) rootView;

      id = R.id.banner_ad_layout_title;
      TextView bannerAdLayoutTitle = ViewBindings.findChildViewById(rootView, id);
      if (bannerAdLayoutTitle == null) {
        break missingId;
      }

      return new BannerAdLayoutBinding((ConstraintLayout) rootView, Divider, adView, adViewContainer,
          bannerAdLayoutTitle);
    }
    // The message names the id from whichever check failed first: _divider, then adView, then
    // banner_ad_layout_title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
