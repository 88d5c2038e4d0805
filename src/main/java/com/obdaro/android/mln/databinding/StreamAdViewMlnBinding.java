/*
 * Binds the stream_ad_view_mln layout, a CardView root with an advertisement label, content image,
 * call-to-action text, included text block and footer. bind resolves the children in declaration
 * order, stopping at the first absent one, and wraps the included full_text view in its own
 * StreamTextLayoutBinding. The root card is exposed both through getRoot and through the rootCard
 * field.
 */
package com.obdaro.android.mln.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdaro.android.mln.R;
import com.obdaro.android.ui.ads.views.StreamFooterViewGroup;

public final class StreamAdViewMlnBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final TextView AdvertisementLabel;

  @NonNull
  public final ImageView adContentImage;

  /**
   * Declared as TextView, so the layout's call_to_action view must be a TextView or a subclass for
   * the assignment in bind to succeed.
   */
  @NonNull
  public final TextView callToAction;

  @NonNull
  public final StreamTextLayoutBinding fullText;

  @NonNull
  public final CardView rootCard;

  @NonNull
  public final StreamFooterViewGroup streamFooter;

  private StreamAdViewMlnBinding(@NonNull CardView rootView,
      @NonNull TextView AdvertisementLabel, @NonNull ImageView adContentImage,
      @NonNull TextView callToAction, @NonNull StreamTextLayoutBinding fullText,
      @NonNull CardView rootCard, @NonNull StreamFooterViewGroup streamFooter) {
    this.rootView = rootView;
    this.AdvertisementLabel = AdvertisementLabel;
    this.adContentImage = adContentImage;
    this.callToAction = callToAction;
    this.fullText = fullText;
    this.rootCard = rootCard;
    this.streamFooter = streamFooter;
  }

  @NonNull
  @Override
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static StreamAdViewMlnBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StreamAdViewMlnBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params only; attaching happens through addView below.
    View root = inflater.inflate(R.layout.stream_ad_view_mln, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StreamAdViewMlnBinding bind(@NonNull View rootView) {
    // Updated before every lookup so the error message below names whichever ID was not found.
    int id;
    missingId: {
      id = R.id._advertisement_label;
      TextView AdvertisementLabel = ViewBindings.findChildViewById(rootView, id);
      if (AdvertisementLabel == null) {
        break missingId;
      }

      id = R.id.ad_content_image;
      ImageView adContentImage = ViewBindings.findChildViewById(rootView, id);
      if (adContentImage == null) {
        break missingId;
      }

      id = R.id.call_to_action;
      TextView callToAction = ViewBindings.findChildViewById(rootView, id);
      if (callToAction == null) {
        break missingId;
      }

      id = R.id.full_text;
      View fullText = ViewBindings.findChildViewById(rootView, id);
      if (fullText == null) {
        break missingId;
      }
      // Throws with the inner ID if full_text is missing description or title; the outer
      // missing-ID path is not reached in that case.
      StreamTextLayoutBinding binding_fullText = StreamTextLayoutBinding.bind(fullText);

      // A root that is not a CardView throws ClassCastException; the root is never checked by ID.
      CardView rootCard = (CardView) rootView;

      id = R.id.stream_footer;
      StreamFooterViewGroup streamFooter = ViewBindings.findChildViewById(rootView, id);
      if (streamFooter == null) {
        break missingId;
      }

      return new StreamAdViewMlnBinding((CardView) rootView, AdvertisementLabel, adContentImage,
          callToAction, binding_fullText, rootCard, streamFooter);
    }
    // Example: if every view up to full_text is found but stream_footer is absent, id is
    // R.id.stream_footer here and its resource name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
