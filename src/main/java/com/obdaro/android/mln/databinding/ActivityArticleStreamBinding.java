/*
 * Binds the article stream screen, whose ConstraintLayout root holds a coordinator layout, two
 * frame layouts, two view stubs and an included snackbar section wrapped in its own
 * FloatingSnackbarBinding. Instances come only from bind, reached directly or after inflate. bind
 * checks each child id in turn and throws naming the first one that is missing. The root is stored
 * twice, privately as rootView_ for getRoot and publicly as rootView, both holding the same
 * object.
 */
package com.obdaro.android.mln.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdaro.android.mln.R;

public final class ActivityArticleStreamBinding implements ViewBinding {
  /**
   * The trailing underscore separates it from the public rootView field below; bind gives both the
   * same reference.
   */
  @NonNull
  private final ConstraintLayout rootView_;

  @NonNull
  public final ViewStub adStub;

  @NonNull
  public final FrameLayout audioDashFrame;

  @NonNull
  public final FrameLayout container;

  @NonNull
  public final CoordinatorLayout coordinatorLayout;

  @NonNull
  public final FloatingSnackbarBinding meterStatus;

  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ViewStub toolbarStub;

  private ActivityArticleStreamBinding(@NonNull ConstraintLayout rootView_,
      @NonNull ViewStub adStub, @NonNull FrameLayout audioDashFrame, @NonNull FrameLayout container,
      @NonNull CoordinatorLayout coordinatorLayout, @NonNull FloatingSnackbarBinding meterStatus,
      @NonNull ConstraintLayout rootView, @NonNull ViewStub toolbarStub) {
    this.rootView_ = rootView_;
    this.adStub = adStub;
    this.audioDashFrame = audioDashFrame;
    this.container = container;
    this.coordinatorLayout = coordinatorLayout;
    this.meterStatus = meterStatus;
    this.rootView = rootView;
    this.toolbarStub = toolbarStub;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView_;
  }

  @NonNull
  public static ActivityArticleStreamBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityArticleStreamBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. When attachToParent is true, the parent must be
    // non-null for the addView call.
    View root = inflater.inflate(R.layout.activity_article_stream, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityArticleStreamBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.adStub;
      // A ViewStub leaves the hierarchy once it is inflated, so bind must run while both stubs are
      // still in place or this lookup fails as missing.
      ViewStub adStub = ViewBindings.findChildViewById(rootView, id);
      if (adStub == null) {
        break missingId;
      }

      id = R.id.audio_dash_frame;
      FrameLayout audioDashFrame = ViewBindings.findChildViewById(rootView, id);
      if (audioDashFrame == null) {
        break missingId;
      }

      id = R.id.container;
      FrameLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.coordinator_layout;
      CoordinatorLayout coordinatorLayout = ViewBindings.findChildViewById(rootView, id);
      if (coordinatorLayout == null) {
        break missingId;
      }

      id = R.id.meter_status;
      // Looked up as a plain View and then handed to FloatingSnackbarBinding.bind, which builds
      // the nested binding for that included section.
      View meterStatus = ViewBindings.findChildViewById(rootView, id);
      if (meterStatus == null) {
        break missingId;
      }
      FloatingSnackbarBinding binding_meterStatus = FloatingSnackbarBinding.bind(meterStatus);

      // The cast runs before the toolbar stub lookup, so a root that is not a ConstraintLayout
      // throws ClassCastException even if toolbar_stub is also missing.
      ConstraintLayout rootView_ = (ConstraintLayout) rootView;

      id = R.id.toolbar_stub;
      ViewStub toolbarStub = ViewBindings.findChildViewById(rootView, id);
      if (toolbarStub == null) {
        break missingId;
      }

      // rootView_ is passed twice, once for the private root and once for the public rootView
      // field.
      return new ActivityArticleStreamBinding(rootView_, adStub, audioDashFrame,
          container, coordinatorLayout, binding_meterStatus, rootView_, toolbarStub);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
