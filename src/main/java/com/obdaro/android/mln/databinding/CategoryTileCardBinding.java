/*
 * Wires category_tile_card, a ConstraintLayout root with a title, a description, an
 * AspectFrameLayout image frame and a ShapeableImageView, to final fields. inflate creates a fresh
 * copy, optionally attaches it and always ends in bind. bind looks up the four children in a fixed
 * order, then reuses the root as updateCategoryTileView. It throws a NullPointerException with the
 * resource name of the first id it cannot find.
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
import com.obdaro.android.ui.components.AspectFrameLayout;
import com.google.android.material.imageview.ShapeableImageView;

public final class CategoryTileCardBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView categoryDescription;

  @NonNull
  public final TextView categoryTileCardTitle;

  @NonNull
  public final ShapeableImageView homeScreenGenericTileImage;

  @NonNull
  public final AspectFrameLayout imageFrame;

  /**
   * The same object as the root returned by getRoot, because the layout's root carries this id.
   */
  @NonNull
  public final ConstraintLayout updateCategoryTileView;

  private CategoryTileCardBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView categoryDescription, @NonNull TextView categoryTileCardTitle,
      @NonNull ShapeableImageView homeScreenGenericTileImage, @NonNull AspectFrameLayout imageFrame,
      @NonNull ConstraintLayout updateCategoryTileView) {
    this.rootView = rootView;
    this.categoryDescription = categoryDescription;
    this.categoryTileCardTitle = categoryTileCardTitle;
    this.homeScreenGenericTileImage = homeScreenGenericTileImage;
    this.imageFrame = imageFrame;
    this.updateCategoryTileView = updateCategoryTileView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CategoryTileCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CategoryTileCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false makes the call return the inflated root, with the parent used only for layout params.
    // With attachToParent true, parent must not be null, since addView is called on it.
    View root = inflater.inflate(R.layout.category_tile_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CategoryTileCardBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id keeps the last id tried, so after a break it names the view that was missing. Example:
    // with only image_frame absent, the first three lookups succeed, id is R.id.image_frame, and
    // the message ends in ":id/image_frame".
    missingId: {
      id = R.id.category_description;
      TextView categoryDescription = ViewBindings.findChildViewById(rootView, id);
      if (categoryDescription == null) {
        break missingId;
      }

      id = R.id.category_tile_card_title;
      TextView categoryTileCardTitle = ViewBindings.findChildViewById(rootView, id);
      if (categoryTileCardTitle == null) {
        break missingId;
      }

      id = R.id.home_screen_generic_tile_image;
      ShapeableImageView homeScreenGenericTileImage = ViewBindings.findChildViewById(rootView, id);
      if (homeScreenGenericTileImage == null) {
        break missingId;
      }

      id = R.id.image_frame;
      AspectFrameLayout imageFrame = ViewBindings.findChildViewById(rootView, id);
      if (imageFrame == null) {
        break missingId;
      }

      // No lookup is made because this is the root itself, so it cannot be reported missing. A
      // root of another class fails here with a ClassCastException.
      ConstraintLayout updateCategoryTileView = (ConstraintLayout) rootView;

      return new CategoryTileCardBinding((ConstraintLayout) rootView, categoryDescription,
          categoryTileCardTitle, homeScreenGenericTileImage, imageFrame,
          updateCategoryTileView);
    }
    // This is reached only through a break, never after the return, so id always holds a looked-up
    // child id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
