/*
 * Holds typed references to the seven named views of the view_push_topic_bar layout beneath a
 * ConstraintLayout root, two of them Guidelines. inflate produces the root and hands it to bind,
 * which looks each view up by ID in field order. bind either returns a complete binding or throws
 * a NullPointerException naming the first absent ID. Callers reach the views through the public
 * final fields and the root through getRoot.
 */
package com.obdaro.android.mln.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdaro.android.mln.R;
import com.google.android.material.materialswitch.MaterialSwitch;

public final class ViewPushTopicBarBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Guidelines are invisible ConstraintLayout helpers, so buttonInset and imageInset position
   * other views and show no content.
   */
  @NonNull
  public final Guideline buttonInset;

  @NonNull
  public final TextView channelName;

  @NonNull
  public final MaterialSwitch followSwitch;

  @NonNull
  public final Guideline imageInset;

  @NonNull
  public final ImageView imagePlaceholder;

  @NonNull
  public final TextView switchText;

  @NonNull
  public final ImageView viewPushTopicBarImagePlaceholderStar;

  private ViewPushTopicBarBinding(@NonNull ConstraintLayout rootView,
      @NonNull Guideline buttonInset, @NonNull TextView channelName,
      @NonNull MaterialSwitch followSwitch, @NonNull Guideline imageInset,
      @NonNull ImageView imagePlaceholder, @NonNull TextView switchText,
      @NonNull ImageView viewPushTopicBarImagePlaceholderStar) {
    this.rootView = rootView;
    this.buttonInset = buttonInset;
    this.channelName = channelName;
    this.followSwitch = followSwitch;
    this.imageInset = imageInset;
    this.imagePlaceholder = imagePlaceholder;
    this.switchText = switchText;
    this.viewPushTopicBarImagePlaceholderStar = viewPushTopicBarImagePlaceholderStar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewPushTopicBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewPushTopicBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here; the addView below does so when asked, which means
    // attachToParent true cannot be combined with a null parent.
    View root = inflater.inflate(R.layout.view_push_topic_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewPushTopicBarBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block acts as a shared exit: any null lookup breaks out with id still set to
    // that view's ID, skipping the constructor call.
    missingId: {
      id = R.id.button_inset;
      Guideline buttonInset = ViewBindings.findChildViewById(rootView, id);
      if (buttonInset == null) {
        break missingId;
      }

      id = R.id.channel_name;
      TextView channelName = ViewBindings.findChildViewById(rootView, id);
      if (channelName == null) {
        break missingId;
      }

      id = R.id.follow_switch;
      MaterialSwitch followSwitch = ViewBindings.findChildViewById(rootView, id);
      if (followSwitch == null) {
        break missingId;
      }

      id = R.id.image_inset;
      Guideline imageInset = ViewBindings.findChildViewById(rootView, id);
      if (imageInset == null) {
        break missingId;
      }

      id = R.id.image_placeholder;
      ImageView imagePlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (imagePlaceholder == null) {
        break missingId;
      }

      id = R.id.switch_text;
      TextView switchText = ViewBindings.findChildViewById(rootView, id);
      if (switchText == null) {
        break missingId;
      }

      // This is the last required lookup; a layout that lacks this view still fails even when
      // every other view is present.
      id = R.id.view_push_topic_bar_image_placeholder_star;
      ImageView viewPushTopicBarImagePlaceholderStar = ViewBindings.findChildViewById(rootView, id);
      if (viewPushTopicBarImagePlaceholderStar == null) {
        break missingId;
      }

      return new ViewPushTopicBarBinding((ConstraintLayout) rootView, buttonInset, channelName,
          followSwitch, imageInset, imagePlaceholder, switchText,
          viewPushTopicBarImagePlaceholderStar);
    }
    // getResourceName turns the numeric ID into its package:type/entry name. It throws
    // Resources.NotFoundException instead if the ID is not known to rootView's resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
