/*
 * Binds the views of the frontpage_box_ad_dfp_span_layout layout to typed final fields. The layout
 * is a CardView root containing a NativeAdView, a MediaView, an AspectFrameLayout, text views and
 * an OutlineButton. The inflate overloads inflate the layout and hand its root to bind, or bind
 * can be called directly on an inflated root. bind finds all seven children by id in a fixed order
 * and throws NullPointerException with the first missing id's resource name. The class only
 * locates views: nothing here registers the media, headline, body or button with
 * unifiedNativeAdView.
 */
package com.obdaro.android.mln.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdaro.android.mln.R;
import com.obdaro.android.ui.components.AspectFrameLayout;
import com.obdaro.android.ui.utils.components.OutlineButton;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAdView;

public final class FrontpageBoxAdDfpSpanLayoutBinding implements ViewBinding {
  /**
   * Private root, exposed through getRoot as a CardView.
   */
  @NonNull
  private final CardView rootView;

  @NonNull
  public final MediaView adMediaView;

  @NonNull
  public final AspectFrameLayout aspectFrame;

  @NonNull
  public final TextView body;

  @NonNull
  public final OutlineButton ctaButton;

  @NonNull
  public final TextView frontPageBoxAdDfpSpanTitle;

  @NonNull
  public final TextView headline;

  /**
   * Found as a descendant of the CardView root by id, not used as the root, so getRoot and this
   * field are different views.
   */
  @NonNull
  public final NativeAdView unifiedNativeAdView;

  /**
   * Called only by bind after every lookup has succeeded, so each argument is non-null.
   */
  private FrontpageBoxAdDfpSpanLayoutBinding(@NonNull CardView rootView,
      @NonNull MediaView adMediaView, @NonNull AspectFrameLayout aspectFrame,
      @NonNull TextView body, @NonNull OutlineButton ctaButton,
      @NonNull TextView frontPageBoxAdDfpSpanTitle, @NonNull TextView headline,
      @NonNull NativeAdView unifiedNativeAdView) {
    this.rootView = rootView;
    this.adMediaView = adMediaView;
    this.aspectFrame = aspectFrame;
    this.body = body;
    this.ctaButton = ctaButton;
    this.frontPageBoxAdDfpSpanTitle = frontPageBoxAdDfpSpanTitle;
    this.headline = headline;
    this.unifiedNativeAdView = unifiedNativeAdView;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static FrontpageBoxAdDfpSpanLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the root is neither attached nor given container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FrontpageBoxAdDfpSpanLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False keeps the returned view as the layout root for bind. A non-null parent still supplies
    // layout params.
    View root = inflater.inflate(R.layout.frontpage_box_ad_dfp_span_layout, parent, false);
    if (attachToParent) {
      // Requires a non-null parent when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FrontpageBoxAdDfpSpanLayoutBinding bind(@NonNull View rootView) {
    // id holds the first required view that could not be found.
    int id;
    // Setting id before each search means a break leaves id on the view that was not found. The
    // normal path returns inside the block.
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
      OutlineButton ctaButton = ViewBindings.findChildViewById(rootView, id);
      if (ctaButton == null) {
        break missingId;
      }

      id = R.id.front_page_box_ad_dfp_span_title;
      TextView frontPageBoxAdDfpSpanTitle = ViewBindings.findChildViewById(rootView, id);
      if (frontPageBoxAdDfpSpanTitle == null) {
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

      // The root must be a CardView; otherwise this cast throws ClassCastException after all
      // lookups pass.
      return new FrontpageBoxAdDfpSpanLayoutBinding((CardView) rootView, adMediaView, aspectFrame,
          body, ctaButton, frontPageBoxAdDfpSpanTitle, headline, unifiedNativeAdView);
    }
    // The message carries the full resource name, for example one ending in id/ctaButton. Only the
    // first absent view in lookup order is named.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
