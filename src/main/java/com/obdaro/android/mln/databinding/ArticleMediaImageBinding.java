/*
 * Binds the image version of the article media card: a CardView root around a ConstraintLayout
 * with the main image, a gallery icon and gallery text, title, byline and native texts, and a
 * padding view. bind finds the eight children by id in alphabetical order and returns a binding
 * only if every one exists. Otherwise it throws naming the first id not found. Both inflate
 * methods end in bind, so every instance has passed the same checks.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdaro.android.mln.R;

public final class ArticleMediaImageBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final TextView bylineView;

  /**
   * A plain View, so any view class carrying the card_mode_padding id is accepted.
   */
  @NonNull
  public final View cardModePadding;

  @NonNull
  public final ConstraintLayout constraintLayout;

  @NonNull
  public final ImageView galleryIcon;

  @NonNull
  public final TextView galleryText;

  /**
   * Unlike the audio card, this is a plain ImageView, so any ImageView subclass with this id
   * passes the assignment in bind.
   */
  @NonNull
  public final ImageView imageView;

  @NonNull
  public final TextView nativeView;

  @NonNull
  public final TextView titleView;

  private ArticleMediaImageBinding(@NonNull CardView rootView, @NonNull TextView bylineView,
      @NonNull View cardModePadding, @NonNull ConstraintLayout constraintLayout,
      @NonNull ImageView galleryIcon, @NonNull TextView galleryText, @NonNull ImageView imageView,
      @NonNull TextView nativeView, @NonNull TextView titleView) {
    this.rootView = rootView;
    this.bylineView = bylineView;
    this.cardModePadding = cardModePadding;
    this.constraintLayout = constraintLayout;
    this.galleryIcon = galleryIcon;
    this.galleryText = galleryText;
    this.imageView = imageView;
    this.nativeView = nativeView;
    this.titleView = titleView;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ArticleMediaImageBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, leaving the root detached and without parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ArticleMediaImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to addView below, so with attachToParent set to true the parent must be
    // non-null.
    View root = inflater.inflate(R.layout.article_media_image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ArticleMediaImageBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // The first check. If byline_view and gallery_icon are both missing, the exception names
      // byline_view, because the break skips every later lookup.
      id = R.id.byline_view;
      TextView bylineView = ViewBindings.findChildViewById(rootView, id);
      if (bylineView == null) {
        break missingId;
      }

      id = R.id.card_mode_padding;
      View cardModePadding = ViewBindings.findChildViewById(rootView, id);
      if (cardModePadding == null) {
        break missingId;
      }

      id = R.id.constraint_layout;
      ConstraintLayout constraintLayout = ViewBindings.findChildViewById(rootView, id);
      if (constraintLayout == null) {
        break missingId;
      }

      id = R.id.gallery_icon;
      ImageView galleryIcon = ViewBindings.findChildViewById(rootView, id);
      if (galleryIcon == null) {
        break missingId;
      }

      id = R.id.gallery_text;
      TextView galleryText = ViewBindings.findChildViewById(rootView, id);
      if (galleryText == null) {
        break missingId;
      }

      id = R.id.image_view;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.native_view;
      TextView nativeView = ViewBindings.findChildViewById(rootView, id);
      if (nativeView == null) {
        break missingId;
      }

      id = R.id.title_view;
      TextView titleView = ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      // Because the root is cast to CardView last, a different root class fails with
      // ClassCastException only after all eight children were found.
      return new ArticleMediaImageBinding((CardView) rootView, bylineView, cardModePadding,
          constraintLayout, galleryIcon, galleryText, imageView, nativeView, titleView);
    }
    // getResourceName returns the package:type/entry form, so the message ends with, for example,
    // id/gallery_text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
