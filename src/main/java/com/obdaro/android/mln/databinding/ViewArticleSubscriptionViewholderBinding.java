/*
 * Holds typed references to the views of the view_article_subscription_viewholder layout. Both
 * inflate overloads create the layout root and pass it to bind, which finds each required child by
 * ID and builds the instance; bind also works on a root inflated elsewhere. The frame field and
 * getRoot return the same root ConstraintLayout.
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
import com.google.android.material.materialswitch.MaterialSwitch;

public final class ViewArticleSubscriptionViewholderBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialSwitch deallyBop;

  @NonNull
  public final ConstraintLayout frame;

  @NonNull
  public final TextView optText;

  @NonNull
  public final TextView topicName;

  private ViewArticleSubscriptionViewholderBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialSwitch deallyBop, @NonNull ConstraintLayout frame,
      @NonNull TextView optText, @NonNull TextView topicName) {
    this.rootView = rootView;
    this.deallyBop = deallyBop;
    this.frame = frame;
    this.optText = optText;
    this.topicName = topicName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewArticleSubscriptionViewholderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewArticleSubscriptionViewholderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false, so parent only supplies layout params. Attaching is done by addView
    // below, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.view_article_subscription_viewholder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewArticleSubscriptionViewholderBinding bind(@NonNull View rootView) {
    int id;
    // Every lookup sets id before searching, so a break leaves id holding the first missing view's
    // ID. The code after the block turns that ID into a resource name for the exception message.
    missingId: {
      id = R.id.deally_bop;
      MaterialSwitch dallyBop = ViewBindings.findChildViewById(rootView, id);
      if (dallyBop == null) {
        break missingId;
      }

      // frame is the root itself rather than a child, so it needs no lookup and is never reported
      // missing; a root that is not a ConstraintLayout fails here with ClassCastException.
      ConstraintLayout frame = (ConstraintLayout) rootView;

      id = R.id.opt_text;
      TextView optText = ViewBindings.findChildViewById(rootView, id);
      if (optText == null) {
        break missingId;
      }

      id = R.id.topic_name;
      TextView topicName = ViewBindings.findChildViewById(rootView, id);
      if (topicName == null) {
        break missingId;
      }

      return new ViewArticleSubscriptionViewholderBinding((ConstraintLayout) rootView, dallyBop,
          frame, optText, topicName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
