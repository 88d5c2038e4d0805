/*
 * Binds floating_snackbar: a ConstraintLayout root with a MaterialButton call to action, a top
 * divider view and a message text view. inflate builds the tree, and bind finds the three children
 * by ID, throwing a NullPointerException that names the first one absent.
 * CategoryviewerLayoutBinding also calls bind directly on an included copy of this layout. The
 * root is exposed as floatingSnackbar too, so that field and getRoot() are one object.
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
import com.google.android.material.button.MaterialButton;

public final class FloatingSnackbarBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton callToAction;

  @NonNull
  public final ConstraintLayout floatingSnackbar;

  @NonNull
  public final View floatingSnackbarTopDivider;

  @NonNull
  public final TextView message;

  private FloatingSnackbarBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton callToAction, @NonNull ConstraintLayout floatingSnackbar,
      @NonNull View floatingSnackbarTopDivider, @NonNull TextView message) {
    this.rootView = rootView;
    this.callToAction = callToAction;
    this.floatingSnackbar = floatingSnackbar;
    this.floatingSnackbarTopDivider = floatingSnackbarTopDivider;
    this.message = message;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FloatingSnackbarBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached with no parent, so the root has no LayoutParams from a container until one
    // is assigned, for example by addView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FloatingSnackbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the snackbar root is returned for bind; addView attaches it only
    // when requested.
    View root = inflater.inflate(R.layout.floating_snackbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FloatingSnackbarBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view so a missing one can be named in the exception.
    int id;
    missingId: {
      id = R.id.call_to_action;
      MaterialButton callToAction = ViewBindings.findChildViewById(rootView, id);
      if (callToAction == null) {
        break missingId;
      }

      // Needs no null check. Once call_to_action is found, a non-ConstraintLayout root throws
      // ClassCastException here, before the later IDs are looked up.
      ConstraintLayout floatingSnackbar = (ConstraintLayout) rootView;

      id = R.id.floating_snackbar_top_divider;
      View floatingSnackbarTopDivider = ViewBindings.findChildViewById(rootView, id);
      if (floatingSnackbarTopDivider == null) {
        break missingId;
      }

      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      return new FloatingSnackbarBinding((ConstraintLayout) rootView, callToAction,
          floatingSnackbar, floatingSnackbarTopDivider, message);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
