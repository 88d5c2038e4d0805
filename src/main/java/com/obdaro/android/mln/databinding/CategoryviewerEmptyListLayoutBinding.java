/*
 * Binds the views of the categoryviewer_empty_list_layout resource to final fields: a
 * ConstraintLayout root with an image frame, two images and two text views. Both inflate overloads
 * build the view tree and pass it to bind, which looks up each child by ID and builds the instance
 * through the private constructor. The root also serves as errorLayout, so getRoot() and
 * errorLayout return the same object. A missing child stops binding with a NullPointerException
 * that names its ID.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdaro.android.mln.R;

public final class CategoryviewerEmptyListLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout errorLayout;

  @NonNull
  public final ImageView image;

  @NonNull
  public final ImageView imageBackground;

  @NonNull
  public final FrameLayout imageFrame;

  @NonNull
  public final TextView subtext;

  @NonNull
  public final TextView text;

  private CategoryviewerEmptyListLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout errorLayout, @NonNull ImageView image,
      @NonNull ImageView imageBackground, @NonNull FrameLayout imageFrame,
      @NonNull TextView subtext, @NonNull TextView text) {
    this.rootView = rootView;
    this.errorLayout = errorLayout;
    this.image = image;
    this.imageBackground = imageBackground;
    this.imageFrame = imageFrame;
    this.subtext = subtext;
    this.text = text;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CategoryviewerEmptyListLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the inflater gives the layout's root no LayoutParams from a container,
    // so its root layout attributes are dropped; use the three-argument overload when the parent
    // is known.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CategoryviewerEmptyListLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater builds matching LayoutParams. Attaching here would
    // make inflate return the parent instead of the layout root, so addView does the attach below
    // and bind always gets the layout's own root.
    View root = inflater.inflate(R.layout.categoryviewer_empty_list_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CategoryviewerEmptyListLayoutBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view so a missing one can be named in the exception.
    int id;
    missingId: {
      // The root itself is the errorLayout, so rootView must be a ConstraintLayout or this cast
      // throws ClassCastException before any child is looked up.
      ConstraintLayout errorLayout = (ConstraintLayout) rootView;

      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.image_background;
      ImageView imageBackground = ViewBindings.findChildViewById(rootView, id);
      if (imageBackground == null) {
        break missingId;
      }

      id = R.id.image_frame;
      FrameLayout imageFrame = ViewBindings.findChildViewById(rootView, id);
      if (imageFrame == null) {
        break missingId;
      }

      id = R.id.subtext;
      TextView subtext = ViewBindings.findChildViewById(rootView, id);
      if (subtext == null) {
        break missingId;
      }

      id = R.id.text;
      TextView text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      return new CategoryviewerEmptyListLayoutBinding((ConstraintLayout) rootView, errorLayout,
          image, imageBackground, imageFrame, subtext, text);
    }
    // Reached only through a break. For example, when R.id.subtext is absent, id still holds that
    // value, so the message ends with its resource name in package:id/subtext form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
