/*
 * Binds the stream_text_layout block, a MaxLineTextViewGroup root holding a title and a
 * description. The three stream ad bindings call bind on their included full_text view, so a
 * failure here surfaces from their bind methods too. Lookups run description first, then title.
 */
package com.obdaro.android.mln.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdaro.android.mln.R;
import com.obdaro.android.ui.components.MaxLineTextViewGroup;

public final class StreamTextLayoutBinding implements ViewBinding {
  @NonNull
  private final MaxLineTextViewGroup rootView;

  @NonNull
  public final TextView description;

  @NonNull
  public final TextView title;

  private StreamTextLayoutBinding(@NonNull MaxLineTextViewGroup rootView,
      @NonNull TextView description, @NonNull TextView title) {
    this.rootView = rootView;
    this.description = description;
    this.title = title;
  }

  @NonNull
  @Override
  public MaxLineTextViewGroup getRoot() {
    return rootView;
  }

  @NonNull
  public static StreamTextLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StreamTextLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Layout params come from parent; attaching is left to addView below.
    View root = inflater.inflate(R.layout.stream_text_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StreamTextLayoutBinding bind(@NonNull View rootView) {
    // Tracks the ID being searched so the error names it.
    int id;
    missingId: {
      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root cast runs only after both children are found, so a wrong root type with both
      // children present throws ClassCastException rather than the missing-ID error.
      return new StreamTextLayoutBinding((MaxLineTextViewGroup) rootView, description, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
