/*
 * Wraps the loading-error screen's layout and gives typed, non-null access to its title,
 * description, debug text and the scroller around it, a wifi icon and three buttons. Callers
 * either inflate the layout with one of the inflate methods, which end in bind, or pass an
 * existing root straight to bind. bind looks up each child by id once, in a fixed order. It either
 * returns a binding holding all of them or throws naming the first id it could not find, so a
 * returned binding never has a null field.
 */
package com.obdaro.android.mln.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdaro.android.mln.R;
import com.google.android.material.button.MaterialButton;

public final class ActivityAppLoadingErrorBinding implements ViewBinding {
   /**
    * Kept private and reached only through getRoot, which returns it as the ConstraintLayout
    * produced by the cast in bind.
    */
   @NonNull
   private final ConstraintLayout rootView;

   @NonNull
   public final TextView debugText;

   @NonNull
   public final ScrollView debugTextScroller;

   @NonNull
   public final TextView description;

   @NonNull
   public final MaterialButton reportIssueButton;

   @NonNull
   public final MaterialButton retryButton;

   @NonNull
   public final MaterialButton selectAppButton;

   @NonNull
   public final TextView title;

   @NonNull
   public final ImageView wifiIcon;

   /**
    * Private so that each instance comes from bind, which has already found every argument in the
    * layout.
    */
   private ActivityAppLoadingErrorBinding(@NonNull ConstraintLayout rootView,
       @NonNull TextView debugText, @NonNull ScrollView debugTextScroller,
       @NonNull TextView description, @NonNull MaterialButton reportIssueButton,
       @NonNull MaterialButton retryButton, @NonNull MaterialButton selectAppButton,
       @NonNull TextView title, @NonNull ImageView wifiIcon) {
      this.rootView = rootView;
      this.debugText = debugText;
      this.debugTextScroller = debugTextScroller;
      this.description = description;
      this.reportIssueButton = reportIssueButton;
      this.retryButton = retryButton;
      this.selectAppButton = selectAppButton;
      this.title = title;
      this.wifiIcon = wifiIcon;
   }

   @Override
   @NonNull
   public ConstraintLayout getRoot() {
      return rootView;
   }

   @NonNull
   public static ActivityAppLoadingErrorBinding inflate(@NonNull LayoutInflater inflater) {
      // Inflates with no parent, so the root gets no parent layout params and is left detached for
      // the caller to attach or set as content.
      return inflate(inflater, null, false);
   }

   @NonNull
   public static ActivityAppLoadingErrorBinding inflate(@NonNull LayoutInflater inflater,
       @Nullable ViewGroup parent, boolean attachToParent) {
      // The parent is passed only so the inflater can build matching layout params. Attaching is
      // done separately with addView, so attachToParent set to true needs a non-null parent or
      // addView throws NullPointerException.
      View root = inflater.inflate(R.layout.activity_app_loading_error, parent, false);
      if (attachToParent) {
        parent.addView(root);
      }
      return bind(root);
   }

   @NonNull
   public static ActivityAppLoadingErrorBinding bind(@NonNull View rootView) {
      // Breaks out of the block with the id of the first required view that is missing.
      int id;
      missingId: {
        id = R.id.debug_text;
        // A view with this id but of another class fails with ClassCastException at this
        // assignment, because the generic result is checked here; it is not reported as missing.
        TextView debugText = ViewBindings.findChildViewById(rootView, id);
        if (debugText == null) {
          break missingId;
        }

        id = R.id.debug_text_scroller;
        ScrollView debugTextScroller = ViewBindings.findChildViewById(rootView, id);
        if (debugTextScroller == null) {
          break missingId;
        }

        id = R.id.description;
        TextView description = ViewBindings.findChildViewById(rootView, id);
        if (description == null) {
          break missingId;
        }

        id = R.id.report_issue_button;
        MaterialButton reportIssueButton = ViewBindings.findChildViewById(rootView, id);
        if (reportIssueButton == null) {
          break missingId;
        }

        id = R.id.retry_button;
        MaterialButton retryButton = ViewBindings.findChildViewById(rootView, id);
        if (retryButton == null) {
          break missingId;
        }

        id = R.id.select_app_button;
        MaterialButton selectAppButton = ViewBindings.findChildViewById(rootView, id);
        if (selectAppButton == null) {
          break missingId;
        }

        id = R.id.title;
        TextView title = ViewBindings.findChildViewById(rootView, id);
        if (title == null) {
          break missingId;
        }

        id = R.id.wifi_icon;
        ImageView wifiIcon = ViewBindings.findChildViewById(rootView, id);
        if (wifiIcon == null) {
          break missingId;
        }

        // The cast requires the layout root to be a ConstraintLayout; any other root throws
        // ClassCastException even after every child was found.
        return new ActivityAppLoadingErrorBinding((ConstraintLayout) rootView, debugText,
            debugTextScroller, description, reportIssueButton, retryButton, selectAppButton,
            title, wifiIcon);
      }
      // Reached only through a break, with id holding the lookup that failed. If several views are
      // missing, the one checked first is reported: with description and title both absent, the
      // message names description.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
