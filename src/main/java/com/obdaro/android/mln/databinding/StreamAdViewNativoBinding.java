/*
 * Binds the stream_ad_view_nativo layout: a CardView root with an advertisement label, content
 * image, disclaimer text, included text block and footer. bind looks each child up in turn and
 * aborts at the first gap, and the included full_text view gets its own StreamTextLayoutBinding.
 * Both rootView and rootCard point at the same root card.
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

public final class StreamAdViewNativoBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final TextView AdvertisementLabel;

  @NonNull
  public final ImageView adContentImage;

  @NonNull
  public final TextView disclaimer;

  /**
   * Holds the nested binding, so fullText.title and fullText.description reach the inner text
   * views.
   */
  @NonNull
  public final StreamTextLayoutBinding fullText;

  @NonNull
  public final CardView rootCard;

  @NonNull
  public final StreamFooterViewGroup streamFooter;

  private StreamAdViewNativoBinding(@NonNull CardView rootView,
      @NonNull TextView AdvertisementLabel, @NonNull ImageView adContentImage,
      @NonNull TextView disclaimer, @NonNull StreamTextLayoutBinding fullText,
      @NonNull CardView rootCard, @NonNull StreamFooterViewGroup streamFooter) {
    this.rootView = rootView;
    this.AdvertisementLabel = AdvertisementLabel;
    this.adContentImage = adContentImage;
    this.disclaimer = disclaimer;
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
  public static StreamAdViewNativoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StreamAdViewNativoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only so layout params fit it; a null parent with attachToParent true throws
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.stream_ad_view_nativo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StreamAdViewNativoBinding bind(@NonNull View rootView) {
    int id;
    // Any failed lookup breaks here to the code after the block, with id still set to the ID just
    // searched.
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

      // The disclaimer view is required: without it binding fails even when every other view is
      // present.
      id = R.id.disclaimer;
      TextView disclaimer = ViewBindings.findChildViewById(rootView, id);
      if (disclaimer == null) {
        break missingId;
      }

      id = R.id.full_text;
      View fullText = ViewBindings.findChildViewById(rootView, id);
      if (fullText == null) {
        break missingId;
      }
      StreamTextLayoutBinding binding_fullText = StreamTextLayoutBinding.bind(fullText);

      // Cast, not looked up; a root that is not a CardView throws ClassCastException instead of
      // the missing-ID error.
      CardView rootCard = (CardView) rootView;

      id = R.id.stream_footer;
      StreamFooterViewGroup streamFooter = ViewBindings.findChildViewById(rootView, id);
      if (streamFooter == null) {
        break missingId;
      }

      return new StreamAdViewNativoBinding((CardView) rootView, AdvertisementLabel, adContentImage,
          disclaimer, binding_fullText, rootCard, streamFooter);
    }
    // Example: if _advertisement_label and ad_content_image are found but disclaimer is not, id
    // equals R.id.disclaimer and the exception message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
