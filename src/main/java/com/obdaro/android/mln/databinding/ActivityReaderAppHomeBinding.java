/*
 * Binds the reader app home screen: a ConstraintLayout root holding title, subtitle and
 * explanation texts, a toolbar title, a close image, and sign-in and sign-up controls. bind is the
 * only way to get an instance, reached directly or through inflate. It looks up seven children by
 * id in order before casting the root. If any child is absent, bind throws naming that child's id,
 * so every public field of a returned binding is non-null.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdaro.android.mln.R;
import com.google.android.material.button.MaterialButton;

public final class ActivityReaderAppHomeBinding implements ViewBinding {
   @NonNull
   private final ConstraintLayout rootView;

   /**
    * Field names that start with a capital letter come from ids with a leading underscore, such as
    * _create_account_explanation_text.
    */
   @NonNull
   public final TextView CreateAccountExplanationText;

   @NonNull
   public final TextView SubtitleText;

   @NonNull
   public final TextView TitleText;

   /**
    * Typed as a plain TextView, while the sign-in control must be a MaterialButton. A view whose
    * class does not fit its field fails bind with ClassCastException rather than being reported as
    * missing.
    */
   @NonNull
   public final TextView readerAppActivitySignUpButton;

   @NonNull
   public final MaterialButton readerAppActivitySingInButton;

   @NonNull
   public final ImageView readerAppCloseButton;

   @NonNull
   public final TextView readerAppToolbarTitle;

   private ActivityReaderAppHomeBinding(@NonNull ConstraintLayout rootView,
       @NonNull TextView CreateAccountExplanationText, @NonNull TextView SubtitleText,
       @NonNull TextView TitleText, @NonNull TextView readerAppActivitySignUpButton,
       @NonNull MaterialButton readerAppActivitySingInButton,
       @NonNull ImageView readerAppCloseButton, @NonNull TextView readerAppToolbarTitle) {
      this.rootView = rootView;
      this.CreateAccountExplanationText = CreateAccountExplanationText;
      this.SubtitleText = SubtitleText;
      this.TitleText = TitleText;
      this.readerAppActivitySignUpButton = readerAppActivitySignUpButton;
      this.readerAppActivitySingInButton = readerAppActivitySingInButton;
      this.readerAppCloseButton = readerAppCloseButton;
      this.readerAppToolbarTitle = readerAppToolbarTitle;
   }

   @Override
   @NonNull
   public ConstraintLayout getRoot() {
      return rootView;
   }

   @NonNull
   public static ActivityReaderAppHomeBinding inflate(@NonNull LayoutInflater inflater) {
      // Calls the three-argument form with no parent, leaving the root detached and without parent
      // layout params.
      return inflate(inflater, null, false);
   }

   @NonNull
   public static ActivityReaderAppHomeBinding inflate(@NonNull LayoutInflater inflater,
       @Nullable ViewGroup parent, boolean attachToParent) {
      // attachToParent is not passed to the inflater. The root is added with addView below, so
      // true requires a non-null parent.
      View root = inflater.inflate(R.layout.activity_reader_app_home, parent, false);
      if (attachToParent) {
        parent.addView(root);
      }
      return bind(root);
   }

   @NonNull
   public static ActivityReaderAppHomeBinding bind(@NonNull View rootView) {
      // Breaks out of the block with the id of the first required view that is missing.
      int id;
      missingId: {
        // Checked first, so if this view and any later one are both missing, the message names
        // this id.
        id = R.id._create_account_explanation_text;
        TextView CreateAccountExplanationText = ViewBindings.findChildViewById(rootView, id);
        if (CreateAccountExplanationText == null) {
          break missingId;
        }

        id = R.id._subtitle_text;
        TextView SubtitleText = ViewBindings.findChildViewById(rootView, id);
        if (SubtitleText == null) {
          break missingId;
        }

        id = R.id._title_text;
        TextView TitleText = ViewBindings.findChildViewById(rootView, id);
        if (TitleText == null) {
          break missingId;
        }

        id = R.id.reader_app_activity_sign_up_button;
        TextView readerAppActivitySignUpButton = ViewBindings.findChildViewById(rootView, id);
        if (readerAppActivitySignUpButton == null) {
          break missingId;
        }

        id = R.id.reader_app_activity_sing_in_button;
        MaterialButton readerAppActivitySingInButton = ViewBindings.findChildViewById(rootView, id);
        if (readerAppActivitySingInButton == null) {
          break missingId;
        }

        id = R.id.reader_app_close_button;
        ImageView readerAppCloseButton = ViewBindings.findChildViewById(rootView, id);
        if (readerAppCloseButton == null) {
          break missingId;
        }

        id = R.id.reader_app_toolbar_title;
        TextView readerAppToolbarTitle = ViewBindings.findChildViewById(rootView, id);
        if (readerAppToolbarTitle == null) {
          break missingId;
        }

        // The root is cast only after all children were found, so a root that is not a
        // ConstraintLayout but also lacks a child reports the child instead.
        return new ActivityReaderAppHomeBinding((ConstraintLayout) rootView,
            CreateAccountExplanationText, SubtitleText, TitleText, readerAppActivitySignUpButton,
            readerAppActivitySingInButton, readerAppCloseButton, readerAppToolbarTitle);
      }
      // getResourceName returns the package:type/entry form, so a missing close button gives a
      // message ending in id/reader_app_close_button.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
