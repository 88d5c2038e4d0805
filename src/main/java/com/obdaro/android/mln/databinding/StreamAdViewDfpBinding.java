/*
 * Binds the stream_ad_view_dfp layout, a NativeAdView root holding a constraint layout, media
 * view, call-to-action button, title, footer and an included text block. bind looks up each child
 * in a fixed order and stops at the first one not found. The nested full_text view is handed to
 * StreamTextLayoutBinding.bind, so its own title and description are checked too. The root itself
 * fills both rootView and dfpContentAdView.
 */
package com.obdaro.android.mln.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdaro.android.mln.R;
import com.obdaro.android.ui.ads.views.StreamFooterViewGroup;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAdView;

public final class StreamAdViewDfpBinding implements ViewBinding {
  @NonNull
  private final NativeAdView rootView;

  @NonNull
  public final ConstraintLayout adConstraint;

  @NonNull
  public final Barrier adMediaBarrier;

  @NonNull
  public final MediaView adMediaView;

  @NonNull
  public final Button callToAction;

  /**
   * Same object as the root returned by getRoot.
   */
  @NonNull
  public final NativeAdView dfpContentAdView;

  /**
   * Nested binding over the included full_text view rather than a plain view.
   */
  @NonNull
  public final StreamTextLayoutBinding fullText;

  @NonNull
  public final TextView streamAdViewDfpAdvertisementTitle;

  @NonNull
  public final StreamFooterViewGroup streamFooter;

  private StreamAdViewDfpBinding(@NonNull NativeAdView rootView,
      @NonNull ConstraintLayout adConstraint, @NonNull Barrier adMediaBarrier,
      @NonNull MediaView adMediaView, @NonNull Button callToAction,
      @NonNull NativeAdView dfpContentAdView, @NonNull StreamTextLayoutBinding fullText,
      @NonNull TextView streamAdViewDfpAdvertisementTitle,
      @NonNull StreamFooterViewGroup streamFooter) {
    this.rootView = rootView;
    this.adConstraint = adConstraint;
    this.adMediaBarrier = adMediaBarrier;
    this.adMediaView = adMediaView;
    this.callToAction = callToAction;
    this.dfpContentAdView = dfpContentAdView;
    this.fullText = fullText;
    this.streamAdViewDfpAdvertisementTitle = streamAdViewDfpAdvertisementTitle;
    this.streamFooter = streamFooter;
  }

  @NonNull
  @Override
  public NativeAdView getRoot() {
    return rootView;
  }

  @NonNull
  public static StreamAdViewDfpBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StreamAdViewDfpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Layout params come from parent, but attaching is left to addView below; with attachToParent
    // true, a null parent throws NullPointerException there.
    View root = inflater.inflate(R.layout.stream_ad_view_dfp, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StreamAdViewDfpBinding bind(@NonNull View rootView) {
    // id always holds the ID of the lookup in progress, so when a break leaves the labeled block
    // it still names the view that was missing.
    int id;
    // Each failed lookup breaks out of this block to the error path; only a complete set of views
    // reaches the return.
    missingId: {
      id = R.id.ad_constraint;
      ConstraintLayout adConstraint = ViewBindings.findChildViewById(rootView, id);
      if (adConstraint == null) {
        break missingId;
      }

      id = R.id.ad_media_barrier;
      Barrier adMediaBarrier = ViewBindings.findChildViewById(rootView, id);
      if (adMediaBarrier == null) {
        break missingId;
      }

      id = R.id.ad_media_view;
      MediaView adMediaView = ViewBindings.findChildViewById(rootView, id);
      if (adMediaView == null) {
        break missingId;
      }

      id = R.id.call_to_action;
      Button callToAction = ViewBindings.findChildViewById(rootView, id);
      if (callToAction == null) {
        break missingId;
      }

      // The root is taken by cast, not lookup, so a root that is not a NativeAdView throws
      // ClassCastException here instead of the missing-ID error.
      NativeAdView dfpContentAdView = (NativeAdView) rootView;

      id = R.id.full_text;
      View fullText = ViewBindings.findChildViewById(rootView, id);
      if (fullText == null) {
        break missingId;
      }
      // If full_text lacks description or title, this call throws its own missing-ID error naming
      // that inner ID.
      StreamTextLayoutBinding binding_fullText = StreamTextLayoutBinding.bind(fullText);

      id = R.id.stream_ad_view_dfp_advertisement_title;
      TextView streamAdViewDfpAdvertisementTitle = ViewBindings.findChildViewById(rootView, id);
      if (streamAdViewDfpAdvertisementTitle == null) {
        break missingId;
      }

      id = R.id.stream_footer;
      StreamFooterViewGroup streamFooter = ViewBindings.findChildViewById(rootView, id);
      if (streamFooter == null) {
        break missingId;
      }

      return new StreamAdViewDfpBinding((NativeAdView) rootView, adConstraint, adMediaBarrier,
          adMediaView, callToAction, dfpContentAdView, binding_fullText,
          streamAdViewDfpAdvertisementTitle, streamFooter);
    }
    // Example: with ad_constraint and ad_media_barrier found but ad_media_view absent, id is still
    // R.id.ad_media_view, so the message carries that view's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
