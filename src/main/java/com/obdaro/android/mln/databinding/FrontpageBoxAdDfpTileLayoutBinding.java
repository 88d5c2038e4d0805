/*
 * Binds the views of the frontpage_box_ad_dfp_tile_layout layout to typed final fields. The layout
 * is a CardView root holding a NativeAdView, a MediaView, an AspectFrameLayout, three text views
 * and a Button. The inflate overloads inflate the layout and pass its root to bind, which also
 * works on a root inflated elsewhere. bind looks up all seven children by id in a fixed order and
 * throws NullPointerException naming the first id that is missing. Views are only located here;
 * none are registered with unifiedNativeAdView.
 */
package com.obdaro.android.mln.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdaro.android.mln.R;
import com.obdaro.android.ui.components.AspectFrameLayout;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAdView;

public final class FrontpageBoxAdDfpTileLayoutBinding implements ViewBinding {
  /**
   * Returned by getRoot as a CardView and otherwise kept private.
   */
  @NonNull
  private final CardView rootView;

  @NonNull
  public final MediaView adMediaView;

  @NonNull
  public final AspectFrameLayout aspectFrame;

  @NonNull
  public final TextView body;

  /**
   * Typed as a plain Button, so any Button subclass in the layout satisfies the lookup.
   */
  @NonNull
  public final Button ctaButton;

  @NonNull
  public final TextView frontPageBoxAdTitle;

  @NonNull
  public final TextView headline;

  /**
   * A child found by id below the CardView root, distinct from the root itself.
   */
  @NonNull
  public final NativeAdView unifiedNativeAdView;

  /**
   * Invoked only from bind after all seven views are found, so nothing passed in is null.
   */
  private FrontpageBoxAdDfpTileLayoutBinding(@NonNull CardView rootView,
      @NonNull MediaView adMediaView, @NonNull AspectFrameLayout aspectFrame,
      @NonNull TextView body, @NonNull Button ctaButton, @NonNull TextView frontPageBoxAdTitle,
      @NonNull TextView headline, @NonNull NativeAdView unifiedNativeAdView) {
    this.rootView = rootView;
    this.adMediaView = adMediaView;
    this.aspectFrame = aspectFrame;
    this.body = body;
    this.ctaButton = ctaButton;
    this.frontPageBoxAdTitle = frontPageBoxAdTitle;
    this.headline = headline;
    this.unifiedNativeAdView = unifiedNativeAdView;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static FrontpageBoxAdDfpTileLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no container and no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FrontpageBoxAdDfpTileLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False means the returned view is the layout root rather than parent, which bind needs in
    // order to search the right tree.
    View root = inflater.inflate(R.layout.frontpage_box_ad_dfp_tile_layout, parent, false);
    if (attachToParent) {
      // A true attachToParent needs a non-null parent, since addView is called on it.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FrontpageBoxAdDfpTileLayoutBinding bind(@NonNull View rootView) {
    // id holds the first required view that could not be found.
    int id;
    // Each id is recorded before its search, so a break leaves id on the missing view. Success
    // returns within the block.
    missingId: {
      id = R.id.ad_media_view;
      MediaView adMediaView = ViewBindings.findChildViewById(rootView, id);
      if (adMediaView == null) {
        break missingId;
      }

      id = R.id.aspect_frame;
      AspectFrameLayout aspectFrame = ViewBindings.findChildViewById(rootView, id);
      if (aspectFrame == null) {
        break missingId;
      }

      id = R.id.body;
      TextView body = ViewBindings.findChildViewById(rootView, id);
      if (body == null) {
        break missingId;
      }

      id = R.id.ctaButton;
      Button ctaButton = ViewBindings.findChildViewById(rootView, id);
      if (ctaButton == null) {
        break missingId;
      }

      id = R.id.front_page_box_ad_title;
      TextView frontPageBoxAdTitle = ViewBindings.findChildViewById(rootView, id);
      if (frontPageBoxAdTitle == null) {
        break missingId;
      }

      id = R.id.headline;
      TextView headline = ViewBindings.findChildViewById(rootView, id);
      if (headline == null) {
        break missingId;
      }

      id = R.id.unifiedNativeAdView;
      NativeAdView unifiedNativeAdView = ViewBindings.findChildViewById(rootView, id);
      if (unifiedNativeAdView == null) {
        break missingId;
      }

      // A root that is not a CardView throws ClassCastException at this cast.
      return new FrontpageBoxAdDfpTileLayoutBinding((CardView) rootView, adMediaView, aspectFrame,
          body, ctaButton, frontPageBoxAdTitle, headline, unifiedNativeAdView);
    }
    // With both body and headline absent, the message names body, since it is checked first. The
    // name is given in package:type/name form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
