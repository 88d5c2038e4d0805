/*
 * Holds typed references to the eight named views of the view_notification_tease layout, whose
 * root is a CardView. inflate turns the layout into that root and hands it to bind, which searches
 * for each view by ID in a fixed order. bind either returns a fully populated binding or throws
 * naming the first ID not found. cell is a ConstraintLayout found beneath the CardView, not the
 * root itself.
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
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdaro.android.mln.R;
import com.google.android.material.imageview.ShapeableImageView;

public final class ViewNotificationTeaseBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageView bell;

  @NonNull
  public final ConstraintLayout cell;

  @NonNull
  public final ShapeableImageView image;

  /**
   * A ConstraintLayout Guideline is an invisible positioning helper, so this field holds a layout
   * reference line rather than content.
   */
  @NonNull
  public final Guideline imageInset;

  @NonNull
  public final TextView pubTime;

  @NonNull
  public final TextView pushAudienceName;

  @NonNull
  public final TextView title;

  /**
   * Typed as plain View, so only View methods are available on it without a cast.
   */
  @NonNull
  public final View viewNotificationTeaseTextDotSeparator;

  private ViewNotificationTeaseBinding(@NonNull CardView rootView, @NonNull ImageView bell,
      @NonNull ConstraintLayout cell, @NonNull ShapeableImageView image,
      @NonNull Guideline imageInset, @NonNull TextView pubTime,
      @NonNull TextView pushAudienceName, @NonNull TextView title,
      @NonNull View viewNotificationTeaseTextDotSeparator) {
    this.rootView = rootView;
    this.bell = bell;
    this.cell = cell;
    this.image = image;
    this.imageInset = imageInset;
    this.pubTime = pubTime;
    this.pushAudienceName = pushAudienceName;
    this.title = title;
    this.viewNotificationTeaseTextDotSeparator = viewNotificationTeaseTextDotSeparator;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewNotificationTeaseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewNotificationTeaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed regardless of attachToParent. Attaching happens afterward through addView,
    // which needs a non-null parent.
    View root = inflater.inflate(R.layout.view_notification_tease, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewNotificationTeaseBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before each search, so a break leaves it holding the ID that was not found.
    // getResourceName then turns that ID into its package:type/entry name for the message.
    missingId: {
      id = R.id.bell;
      ImageView bell = ViewBindings.findChildViewById(rootView, id);
      if (bell == null) {
        break missingId;
      }

      id = R.id.cell;
      ConstraintLayout cell = ViewBindings.findChildViewById(rootView, id);
      if (cell == null) {
        break missingId;
      }

      id = R.id.image;
      ShapeableImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.image_inset;
      Guideline imageInset = ViewBindings.findChildViewById(rootView, id);
      if (imageInset == null) {
        break missingId;
      }

      id = R.id.pub_time;
      TextView pubTime = ViewBindings.findChildViewById(rootView, id);
      if (pubTime == null) {
        break missingId;
      }

      id = R.id.push_audience_name;
      TextView pushAudienceName = ViewBindings.findChildViewById(rootView, id);
      if (pushAudienceName == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.view_notification_tease_text_dot_separator;
      View viewNotificationTeaseTextDotSeparator = ViewBindings.findChildViewById(rootView, id);
      if (viewNotificationTeaseTextDotSeparator == null) {
        break missingId;
      }

      // Reached only when all eight lookups succeed. The CardView cast fails with
      // ClassCastException if the root is some other type.
      return new ViewNotificationTeaseBinding((CardView) rootView, bell, cell, image, imageInset,
          pubTime, pushAudienceName, title, viewNotificationTeaseTextDotSeparator);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
