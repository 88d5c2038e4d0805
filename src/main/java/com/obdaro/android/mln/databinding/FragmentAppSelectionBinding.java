/*
 * Binds fragment_app_selection: a FrameLayout root with an AlwaysCompleteTextView for entering an
 * app name, a plain View named popupSpace and a ProgressBar. inflate creates the tree, bind finds
 * the three children by ID in that order, and the private constructor stores them with the root. A
 * missing child stops binding with a NullPointerException naming the first absent ID.
 */
package com.obdaro.android.mln.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdaro.android.mln.R;
import com.obdaro.android.ui.components.AlwaysCompleteTextView;

public final class FragmentAppSelectionBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AlwaysCompleteTextView enterAppName;

  @NonNull
  public final View popupSpace;

  @NonNull
  public final ProgressBar progress;

  private FragmentAppSelectionBinding(@NonNull FrameLayout rootView,
      @NonNull AlwaysCompleteTextView enterAppName, @NonNull View popupSpace,
      @NonNull ProgressBar progress) {
    this.rootView = rootView;
    this.enterAppName = enterAppName;
    this.popupSpace = popupSpace;
    this.progress = progress;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAppSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and no attach, so inflation gives the root no parent LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAppSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating detached keeps the FrameLayout root as the return value for bind. The parent still
    // shapes the LayoutParams, and addView attaches the root if asked.
    View root = inflater.inflate(R.layout.fragment_app_selection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAppSelectionBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view so a missing one can be named in the exception.
    int id;
    missingId: {
      id = R.id.enter_app_name;
      AlwaysCompleteTextView enterAppName = ViewBindings.findChildViewById(rootView, id);
      if (enterAppName == null) {
        break missingId;
      }

      id = R.id.popup_space;
      View popupSpace = ViewBindings.findChildViewById(rootView, id);
      if (popupSpace == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      // The root cast comes last, so a non-FrameLayout root throws ClassCastException only after
      // all three IDs are found.
      return new FragmentAppSelectionBinding((FrameLayout) rootView, enterAppName, popupSpace,
          progress);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
