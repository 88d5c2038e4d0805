/*
 * Holds typed references to the views of the view_gallery_item layout: an AspectImageView and two
 * TextViews under a ConstraintLayout root. inflate builds the root from the layout and passes it
 * to bind, which finds all three children by ID or throws naming the first absent one. getRoot
 * returns that root.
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
import com.obdaro.android.ui.components.AspectImageView;

public final class ViewGalleryItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AspectImageView image;

  @NonNull
  public final TextView viewGalleryItemAuthorText;

  @NonNull
  public final TextView viewGalleryItemImageDescription;

  private ViewGalleryItemBinding(@NonNull ConstraintLayout rootView, @NonNull AspectImageView image,
      @NonNull TextView viewGalleryItemAuthorText,
      @NonNull TextView viewGalleryItemImageDescription) {
    this.rootView = rootView;
    this.image = image;
    this.viewGalleryItemAuthorText = viewGalleryItemAuthorText;
    this.viewGalleryItemImageDescription = viewGalleryItemImageDescription;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewGalleryItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the inflater has no container to build layout params from, and the root is
    // left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewGalleryItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching; the explicit addView below does it instead and
    // requires parent to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.view_gallery_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewGalleryItemBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order, starting with image. Because id is overwritten just before each
    // search, only the first view found absent is reported when several are missing.
    missingId: {
      id = R.id.image;
      AspectImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.view_gallery_item_author_text;
      TextView viewGalleryItemAuthorText = ViewBindings.findChildViewById(rootView, id);
      if (viewGalleryItemAuthorText == null) {
        break missingId;
      }

      id = R.id.view_gallery_item_image_description;
      TextView viewGalleryItemImageDescription = ViewBindings.findChildViewById(rootView, id);
      if (viewGalleryItemImageDescription == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a ConstraintLayout; any other root type throws
      // ClassCastException here.
      return new ViewGalleryItemBinding((ConstraintLayout) rootView, image,
          viewGalleryItemAuthorText, viewGalleryItemImageDescription);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
