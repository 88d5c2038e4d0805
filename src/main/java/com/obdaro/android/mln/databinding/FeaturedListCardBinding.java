/*
 * Binds featured_list_card: a ConstraintLayout root with a header image frame, a
 * ShapeableImageView header image, an image title, a media-type icon, two guidelines, a title, a
 * JoinViewGroup article list and a show-more text. inflate produces the view tree, and bind looks
 * up all nine children by ID in field order. It stops at the first absent child with a
 * NullPointerException that names it. The root is cast and the instance built only after every
 * lookup succeeds, so callers get either every field non-null or no binding at all.
 */
package com.obdaro.android.mln.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdaro.android.mln.R;
import com.obdaro.android.ui.components.JoinViewGroup;
import com.google.android.material.imageview.ShapeableImageView;

public final class FeaturedListCardBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final JoinViewGroup articleList;

  @NonNull
  public final ShapeableImageView cardFeaturedListHeaderImage;

  @NonNull
  public final TextView cardFeaturedListImageTitle;

  @NonNull
  public final TextView featuredListCardShowMore;

  @NonNull
  public final FrameLayout headerImageFrame;

  @NonNull
  public final ImageView headerMediaType;

  /**
   * Guidelines are ordinary child views in the hierarchy, so they are bound like any other child.
   * Changing their position moves the views constrained to them.
   */
  @NonNull
  public final Guideline leftIconGuide;

  @NonNull
  public final Guideline rightIconGuide;

  @NonNull
  public final TextView title;

  private FeaturedListCardBinding(@NonNull ConstraintLayout rootView,
      @NonNull JoinViewGroup articleList,
      @NonNull ShapeableImageView cardFeaturedListHeaderImage,
      @NonNull TextView cardFeaturedListImageTitle, @NonNull TextView featuredListCardShowMore,
      @NonNull FrameLayout headerImageFrame, @NonNull ImageView headerMediaType,
      @NonNull Guideline leftIconGuide, @NonNull Guideline rightIconGuide, @NonNull TextView title) {
    this.rootView = rootView;
    this.articleList = articleList;
    this.cardFeaturedListHeaderImage = cardFeaturedListHeaderImage;
    this.cardFeaturedListImageTitle = cardFeaturedListImageTitle;
    this.featuredListCardShowMore = featuredListCardShowMore;
    this.headerImageFrame = headerImageFrame;
    this.headerMediaType = headerMediaType;
    this.leftIconGuide = leftIconGuide;
    this.rightIconGuide = rightIconGuide;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FeaturedListCardBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater drops the root layout attributes that need parent LayoutParams;
    // prefer the three-argument form when the card's container is known.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FeaturedListCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so inflate returns the card root rather than parent. bind needs that
    // root, and addView below attaches it when asked.
    View root = inflater.inflate(R.layout.featured_list_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FeaturedListCardBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view so a missing one can be named in the exception.
    int id;
    missingId: {
      // First lookup: if article_list is absent, break leaves id holding R.id.article_list, and
      // the exception reports it even when later children are also missing.
      id = R.id.article_list;
      JoinViewGroup articleList = ViewBindings.findChildViewById(rootView, id);
      if (articleList == null) {
        break missingId;
      }

      id = R.id.card_featured_list_header_image;
      ShapeableImageView cardFeaturedListHeaderImage = ViewBindings.findChildViewById(rootView, id);
      if (cardFeaturedListHeaderImage == null) {
        break missingId;
      }

      id = R.id.card_featured_list_image_title;
      TextView cardFeaturedListImageTitle = ViewBindings.findChildViewById(rootView, id);
      if (cardFeaturedListImageTitle == null) {
        break missingId;
      }

      id = R.id.featured_list_card_show_more;
      TextView featuredListCardShowMore = ViewBindings.findChildViewById(rootView, id);
      if (featuredListCardShowMore == null) {
        break missingId;
      }

      id = R.id.header_image_frame;
      FrameLayout headerImageFrame = ViewBindings.findChildViewById(rootView, id);
      if (headerImageFrame == null) {
        break missingId;
      }

      id = R.id.header_media_type;
      ImageView headerMediaType = ViewBindings.findChildViewById(rootView, id);
      if (headerMediaType == null) {
        break missingId;
      }

      id = R.id.left_icon_guide;
      Guideline leftIconGuide = ViewBindings.findChildViewById(rootView, id);
      if (leftIconGuide == null) {
        break missingId;
      }

      id = R.id.right_icon_guide;
      Guideline rightIconGuide = ViewBindings.findChildViewById(rootView, id);
      if (rightIconGuide == null) {
        break missingId;
      }

      // Last lookup; reaching the constructor below means all nine children were found under this
      // root.
      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout throws ClassCastException here, after the ID checks,
      // rather than a missing-view error.
      return new FeaturedListCardBinding((ConstraintLayout) rootView, articleList,
          cardFeaturedListHeaderImage, cardFeaturedListImageTitle, featuredListCardShowMore,
          headerImageFrame, headerMediaType, leftIconGuide, rightIconGuide, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // getResourceName gives the full package:type/entry name, so the message shows whose ID was
    // missing, for example one ending in id/title.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
