/*
 * Holds typed references to the views of the basic-auth sign-in layout, obtained either by
 * inflating that layout or by binding a root that has already been inflated. Both inflate methods
 * end in bind. bind looks up each required child by id in a fixed order and throws a
 * NullPointerException naming the first one that is absent. A bind that returns therefore yields a
 * binding whose view fields are all non-null, and it requires the root to be a ConstraintLayout.
 */
package com.obdaro.android.mln.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdaro.android.mln.R;

/**
 * Binding for R.layout.fragment_basic_auth_login: the sign-in form and its assist text, all direct
 * children of the root so their positions can be compared.
 */
public final class FragmentBasicAuthLoginBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, typed as ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView appIcon;

  @NonNull
  public final TextView assistText;

  @NonNull
  public final Button loginButton;

  @NonNull
  public final EditText password;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final EditText username;

  /**
   * Private, so bind is the only place that creates a binding and it has already checked every
   * view.
   */
  private FragmentBasicAuthLoginBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView appIcon, @NonNull TextView assistText, @NonNull Button loginButton,
      @NonNull EditText password, @NonNull ProgressBar progress, @NonNull EditText username) {
    this.rootView = rootView;
    this.appIcon = appIcon;
    this.assistText = assistText;
    this.loginButton = loginButton;
    this.password = password;
    this.progress = progress;
    this.username = username;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBasicAuthLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the layout root's own layout parameters are not resolved against any
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBasicAuthLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the parent's layout params apply; with attachToParent true the
    // parent must not be null.
    View root = inflater.inflate(R.layout.fragment_basic_auth_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBasicAuthLoginBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view so a missing one can be named in the exception.
    int id;
    // A labelled block: any break skips the return and falls through to the exception below.
    missingId: {
      id = R.id.app_icon;
      ImageView appIcon = ViewBindings.findChildViewById(rootView, id);
      if (appIcon == null) {
        break missingId;
      }

      id = R.id.assist_text;
      TextView assistText = ViewBindings.findChildViewById(rootView, id);
      if (assistText == null) {
        break missingId;
      }

      id = R.id.login_button;
      Button loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.password;
      EditText password = ViewBindings.findChildViewById(rootView, id);
      if (password == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.username;
      EditText username = ViewBindings.findChildViewById(rootView, id);
      if (username == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root view is not a ConstraintLayout.
      return new FragmentBasicAuthLoginBinding((ConstraintLayout) rootView, appIcon, assistText,
          loginButton, password, progress, username);
    }
    // Reached only through a break; id names the first missing view.
    String missingId = rootView.getResources().getResourceName(id);
    // For example, a layout without the password field fails here with a resource name ending in
    // id/password, even though the three views checked before it were found.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
