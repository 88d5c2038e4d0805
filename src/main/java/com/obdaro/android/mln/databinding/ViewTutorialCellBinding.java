/*
 * Holds typed references to the two buttons and two text views of the view_tutorial_cell layout,
 * whose root is a CardView. inflate creates that root and passes it to bind, which checks for all
 * four children by ID and builds the binding, or throws naming the first missing one. getRoot
 * returns the CardView.
 */
package com.obdaro.android.mln.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdaro.android.mln.R;

public final class ViewTutorialCellBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final Button buttonAccept;

  @NonNull
  public final Button buttonDismiss;

  @NonNull
  public final TextView content;

  @NonNull
  public final TextView title;

  private ViewTutorialCellBinding(@NonNull CardView rootView, @NonNull Button buttonAccept,
      @NonNull Button buttonDismiss, @NonNull TextView content, @NonNull TextView title) {
    this.rootView = rootView;
    this.buttonAccept = buttonAccept;
    this.buttonDismiss = buttonDismiss;
    this.content = content;
    this.title = title;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewTutorialCellBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflated root is detached and gets no parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewTutorialCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not forwarded to the inflater. When it is true, addView below attaches the
    // root, so parent must then be non-null.
    View root = inflater.inflate(R.layout.view_tutorial_cell, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewTutorialCellBinding bind(@NonNull View rootView) {
    int id;
    // Lookup order is buttonAccept, buttonDismiss, content, title. The first one that comes back
    // null ends the block with its ID left in id for the exception.
    missingId: {
      id = R.id.button_accept;
      Button buttonAccept = ViewBindings.findChildViewById(rootView, id);
      if (buttonAccept == null) {
        break missingId;
      }

      id = R.id.button_dismiss;
      Button buttonDismiss = ViewBindings.findChildViewById(rootView, id);
      if (buttonDismiss == null) {
        break missingId;
      }

      id = R.id.content;
      TextView content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The CardView cast presumes the layout root is a CardView; otherwise it throws
      // ClassCastException.
      return new ViewTutorialCellBinding((CardView) rootView, buttonAccept, buttonDismiss, content,
          title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
