/*
 * Holds typed references to the views of the fragment_ccpa_request layout, whose root is a
 * ScrollView. The inflate overloads inflate the layout and hand its root to bind, and bind can
 * also be called on a root inflated elsewhere. bind looks up each required child by resource id in
 * a fixed order and throws NullPointerException naming the first id it cannot find. A constructed
 * instance therefore has every field non-null, and the fields are final and set once.
 */
package com.obdaro.android.mln.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdaro.android.mln.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

public final class FragmentCcpaRequestBinding implements ViewBinding {
  /**
   * Root of the inflated layout. It is private, so callers reach it only through getRoot, whose
   * return type is narrowed to ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Looked up under the root by R.id.constraint_layout rather than being the root itself, so it is
   * a separate object from rootView.
   */
  @NonNull
  public final ConstraintLayout constraintLayout;

  @NonNull
  public final TextInputLayout email;

  @NonNull
  public final TextInputLayout fname;

  @NonNull
  public final TextInputLayout lname;

  @NonNull
  public final RadioButton requestAccess;

  @NonNull
  public final RadioButton requestDelete;

  @NonNull
  public final RadioGroup requestGroup;

  @NonNull
  public final TextView requestLabel;

  @NonNull
  public final MaterialButton send;

  @NonNull
  public final TextInputLayout stateSelector;

  /**
   * Only bind calls this, and only after every lookup has succeeded, so no argument can be null.
   */
  private FragmentCcpaRequestBinding(@NonNull ScrollView rootView,
      @NonNull ConstraintLayout constraintLayout, @NonNull TextInputLayout email,
      @NonNull TextInputLayout fname, @NonNull TextInputLayout lname,
      @NonNull RadioButton requestAccess, @NonNull RadioButton requestDelete,
      @NonNull RadioGroup requestGroup, @NonNull TextView requestLabel,
      @NonNull MaterialButton send, @NonNull TextInputLayout stateSelector) {
    this.rootView = rootView;
    this.constraintLayout = constraintLayout;
    this.email = email;
    this.fname = fname;
    this.lname = lname;
    this.requestAccess = requestAccess;
    this.requestDelete = requestDelete;
    this.requestGroup = requestGroup;
    this.requestLabel = requestLabel;
    this.send = send;
    this.stateSelector = stateSelector;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCcpaRequestBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a container and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCcpaRequestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is passed so the inflater only uses parent to build the root's layout params.
    // Attaching happens below, so bind receives the layout's own root rather than the parent,
    // which inflate would return if asked to attach.
    View root = inflater.inflate(R.layout.fragment_ccpa_request, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null, because addView is called on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCcpaRequestBinding bind(@NonNull View rootView) {
    // id holds the first required view that could not be found.
    int id;
    // Each step stores its id before searching, so breaking out of this labeled block leaves id
    // holding the view that was missing. Normal completion returns from inside the block, so the
    // code after it runs only on failure.
    missingId: {
      id = R.id.constraint_layout;
      ConstraintLayout constraintLayout = ViewBindings.findChildViewById(rootView, id);
      if (constraintLayout == null) {
        break missingId;
      }

      id = R.id.email;
      TextInputLayout email = ViewBindings.findChildViewById(rootView, id);
      if (email == null) {
        break missingId;
      }

      id = R.id.fname;
      TextInputLayout fname = ViewBindings.findChildViewById(rootView, id);
      if (fname == null) {
        break missingId;
      }

      id = R.id.lname;
      TextInputLayout lname = ViewBindings.findChildViewById(rootView, id);
      if (lname == null) {
        break missingId;
      }

      id = R.id.request_access;
      RadioButton requestAccess = ViewBindings.findChildViewById(rootView, id);
      if (requestAccess == null) {
        break missingId;
      }

      id = R.id.request_delete;
      RadioButton requestDelete = ViewBindings.findChildViewById(rootView, id);
      if (requestDelete == null) {
        break missingId;
      }

      id = R.id.request_group;
      RadioGroup requestGroup = ViewBindings.findChildViewById(rootView, id);
      if (requestGroup == null) {
        break missingId;
      }

      id = R.id.request_label;
      TextView requestLabel = ViewBindings.findChildViewById(rootView, id);
      if (requestLabel == null) {
        break missingId;
      }

      id = R.id.send;
      MaterialButton send = ViewBindings.findChildViewById(rootView, id);
      if (send == null) {
        break missingId;
      }

      id = R.id.state_selector;
      TextInputLayout stateSelector = ViewBindings.findChildViewById(rootView, id);
      if (stateSelector == null) {
        break missingId;
      }

      // The cast requires the root to be a ScrollView. Any other root type throws
      // ClassCastException here, after all lookups have passed.
      return new FragmentCcpaRequestBinding((ScrollView) rootView, constraintLayout, email, fname,
          lname, requestAccess, requestDelete, requestGroup, requestLabel, send, stateSelector);
    }
    // getResourceName gives the id's full package:type/name form, so a missing email view yields a
    // message ending in id/email. Lookups run in the order above, so if both email and send are
    // missing, only email is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
