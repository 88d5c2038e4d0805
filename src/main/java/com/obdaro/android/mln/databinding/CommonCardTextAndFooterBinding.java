/*
 * Binds the common_card_text_and_footer resource: a ConstraintLayout root with a
 * MaxLineTextViewGroup and gallery title and subtitle text views. inflate builds the tree and
 * passes it to bind, which finds the three children by ID and wraps them, together with the root,
 * in a new instance. A missing child makes bind throw a NullPointerException naming its ID. A root
 * that is not a ConstraintLayout fails the cast at construction.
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
import com.obdaro.android.ui.components.MaxLineTextViewGroup;

public final class CommonCardTextAndFooterBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaxLineTextViewGroup CardItemGroupTextView;

  @NonNull
  public final TextView viewGallerySubtitle;

  @NonNull
  public final TextView viewGalleryTitle;

  private CommonCardTextAndFooterBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaxLineTextViewGroup CardItemGroupTextView, @NonNull TextView viewGallerySubtitle,
      @NonNull TextView viewGalleryTitle) {
    this.rootView = rootView;
    this.CardItemGroupTextView = CardItemGroupTextView;
    this.viewGallerySubtitle = viewGallerySubtitle;
    this.viewGalleryTitle = viewGalleryTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CommonCardTextAndFooterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CommonCardTextAndFooterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false gives the root LayoutParams from parent while still
    // returning the layout root for bind; addView then attaches it when requested.
    View root = inflater.inflate(R.layout.common_card_text_and_footer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CommonCardTextAndFooterBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view so a missing one can be named in the exception.
    int id;
    missingId: {
      // Lookups run in field order, so when several children are missing the exception names only
      // the first; here that is _card_item_group_text_view if it is absent.
      id = R.id._card_item_group_text_view;
      MaxLineTextViewGroup CardItemGroupTextView = ViewBindings.findChildViewById(rootView, id);
      if (CardItemGroupTextView == null) {
        break missingId;
      }

      id = R.id.view_gallery_subtitle;
      TextView viewGallerySubtitle = ViewBindings.findChildViewById(rootView, id);
      if (viewGallerySubtitle == null) {
        break missingId;
      }

      id = R.id.view_gallery_title;
      TextView viewGalleryTitle = ViewBindings.findChildViewById(rootView, id);
      if (viewGalleryTitle == null) {
        break missingId;
      }

      // The cast happens only after all three lookups succeed, so a wrong root type shows up as
      // ClassCastException, not as a missing-ID error.
      return new CommonCardTextAndFooterBinding((ConstraintLayout) rootView, CardItemGroupTextView,
          viewGallerySubtitle, viewGalleryTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
