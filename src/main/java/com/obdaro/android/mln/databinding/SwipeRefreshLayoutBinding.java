/*
 * Binds the swipe_refresh_layout layout, whose root is a SwipeRefreshLayout containing an
 * EmptiableListContainer. bind requires that one child by ID and takes the refresh layout from the
 * root itself, so rootView and refreshLayout are the same object.
 */
package com.obdaro.android.mln.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdaro.android.mln.R;
import com.obdaro.android.ui.error.EmptiableListContainer;

public final class SwipeRefreshLayoutBinding implements ViewBinding {
  @NonNull
  private final SwipeRefreshLayout rootView;

  @NonNull
  public final EmptiableListContainer emptyListContainer;

  /**
   * Same instance as the private rootView, exposed as a public field alongside getRoot.
   */
  @NonNull
  public final SwipeRefreshLayout refreshLayout;

  private SwipeRefreshLayoutBinding(@NonNull SwipeRefreshLayout rootView,
      @NonNull EmptiableListContainer emptyListContainer,
      @NonNull SwipeRefreshLayout refreshLayout) {
    this.rootView = rootView;
    this.emptyListContainer = emptyListContainer;
    this.refreshLayout = refreshLayout;
  }

  @NonNull
  @Override
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SwipeRefreshLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SwipeRefreshLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by addView below, not by the inflater; parent is used for layout params,
    // and a null parent with attachToParent true throws NullPointerException.
    View root = inflater.inflate(R.layout.swipe_refresh_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SwipeRefreshLayoutBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // With only one required lookup, a missing emptyListContainer is the sole way to reach the
      // missing-ID error.
      id = R.id.emptyListContainer;
      EmptiableListContainer emptyListContainer = ViewBindings.findChildViewById(rootView, id);
      if (emptyListContainer == null) {
        break missingId;
      }

      // A root that is not a SwipeRefreshLayout throws ClassCastException here.
      SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) rootView;

      return new SwipeRefreshLayoutBinding((SwipeRefreshLayout) rootView, emptyListContainer,
          refreshLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
