/*
 * Binds the categoryviewer_layout resource: a FrameLayout root with an ad stub, a toolbar stub, an
 * audio frame, a coordinator content layout, a pager and an included floating snackbar. inflate
 * creates the tree and hands it to bind, which finds each child by ID in field order and stops at
 * the first absent one with a NullPointerException naming it. The root serves as container. The
 * snackbar include is bound by FloatingSnackbarBinding.bind, so meterStatus exposes that binding's
 * own fields.
 */
package com.obdaro.android.mln.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdaro.android.mln.R;
import com.obdaro.android.ui.category.view.utils.SubcategoryViewPager;

public final class CategoryviewerLayoutBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Holds the ViewStub itself. Once a stub is inflated it removes itself from the hierarchy, so
   * this field and toolbarStub never point at the inflated content.
   */
  @NonNull
  public final ViewStub adStub;

  @NonNull
  public final FrameLayout audioDashFrame;

  @NonNull
  public final FrameLayout container;

  @NonNull
  public final CoordinatorLayout contentLayout;

  @NonNull
  public final FloatingSnackbarBinding meterStatus;

  @NonNull
  public final SubcategoryViewPager pager;

  @NonNull
  public final ViewStub toolbarStub;

  private CategoryviewerLayoutBinding(@NonNull FrameLayout rootView, @NonNull ViewStub adStub,
      @NonNull FrameLayout audioDashFrame, @NonNull FrameLayout container,
      @NonNull CoordinatorLayout contentLayout, @NonNull FloatingSnackbarBinding meterStatus,
      @NonNull SubcategoryViewPager pager, @NonNull ViewStub toolbarStub) {
    this.rootView = rootView;
    this.adStub = adStub;
    this.audioDashFrame = audioDashFrame;
    this.container = container;
    this.contentLayout = contentLayout;
    this.meterStatus = meterStatus;
    this.pager = pager;
    this.toolbarStub = toolbarStub;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CategoryviewerLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CategoryviewerLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so that the layout root, not the parent, is returned and bound.
    // The parent only supplies LayoutParams, and addView attaches the root when asked.
    View root = inflater.inflate(R.layout.categoryviewer_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CategoryviewerLayoutBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view so a missing one can be named in the exception.
    int id;
    missingId: {
      id = R.id.adStub;
      ViewStub adStub = ViewBindings.findChildViewById(rootView, id);
      if (adStub == null) {
        break missingId;
      }

      id = R.id.audio_dash_frame;
      FrameLayout audioDashFrame = ViewBindings.findChildViewById(rootView, id);
      if (audioDashFrame == null) {
        break missingId;
      }

      // The root is exposed as container, so rootView must be a FrameLayout or this cast throws
      // ClassCastException.
      FrameLayout container = (FrameLayout) rootView;

      id = R.id.contentLayout;
      CoordinatorLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.meter_status;
      View meterStatus = ViewBindings.findChildViewById(rootView, id);
      if (meterStatus == null) {
        break missingId;
      }
      // Binding the include can throw on its own. If call_to_action, floating_snackbar_top_divider
      // or message is missing inside it, the exception names that inner ID rather than
      // meter_status.
      FloatingSnackbarBinding binding_meterStatus = FloatingSnackbarBinding.bind(meterStatus);

      id = R.id.pager;
      SubcategoryViewPager pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      id = R.id.toolbar_stub;
      ViewStub toolbarStub = ViewBindings.findChildViewById(rootView, id);
      if (toolbarStub == null) {
        break missingId;
      }

      return new CategoryviewerLayoutBinding((FrameLayout) rootView, adStub, audioDashFrame,
          container, contentLayout, binding_meterStatus, pager, toolbarStub);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
