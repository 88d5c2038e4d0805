/*
 * Binds the three children of the frontpage_box_ad_mln_layout layout, under a CardView root, to
 * typed final fields. inflate inflates the layout and passes its root to bind. bind finds adImage,
 * aspectFrame and title by id in that order and throws NullPointerException naming the first one
 * missing, so a returned binding has no null fields.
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
import com.obdaro.android.ui.components.AspectFrameLayout;

public final class FrontpageBoxAdMlnLayoutBinding implements ViewBinding {
  /**
   * Exposed only through getRoot, typed as CardView.
   */
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageView adImage;

  @NonNull
  public final AspectFrameLayout aspectFrame;

  @NonNull
  public final TextView title;

  /**
   * Called only from bind once all three lookups succeed.
   */
  private FrontpageBoxAdMlnLayoutBinding(@NonNull CardView rootView, @NonNull ImageView adImage,
      @NonNull AspectFrameLayout aspectFrame, @NonNull TextView title) {
    this.rootView = rootView;
    this.adImage = adImage;
    this.aspectFrame = aspectFrame;
    this.title = title;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static FrontpageBoxAdMlnLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is detached and gets no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FrontpageBoxAdMlnLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False keeps the layout root as the returned view for bind. Attaching, when requested,
    // happens just below.
    View root = inflater.inflate(R.layout.frontpage_box_ad_mln_layout, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FrontpageBoxAdMlnLayoutBinding bind(@NonNull View rootView) {
    // id holds the first required view that could not be found.
    int id;
    // id is set before each search, so a break leaves it naming the absent view.
    missingId: {
      id = R.id.ad_image;
      ImageView adImage = ViewBindings.findChildViewById(rootView, id);
      if (adImage == null) {
        break missingId;
      }

      id = R.id.aspect_frame;
      AspectFrameLayout aspectFrame = ViewBindings.findChildViewById(rootView, id);
      if (aspectFrame == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a CardView.
      return new FrontpageBoxAdMlnLayoutBinding((CardView) rootView, adImage, aspectFrame, title);
    }
    // For example, a missing title gives a message ending in id/title. If adImage is also missing,
    // only adImage is reported, because it is checked first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
