/*
 * Wires the article_related_layout to four final fields: a title, body text, a shaped image and a
 * MaxLineTextViewGroup, all under a ConstraintLayout root. Instances come from inflate or from
 * bind on an existing root. ArticleViewGroupLayoutBinding calls bind once for each of its three
 * related-article slots. bind throws a NullPointerException naming the first id it cannot find.
 */
package com.obdaro.android.mln.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdaro.android.mln.R;
import com.obdaro.android.ui.components.MaxLineTextViewGroup;
import com.google.android.material.imageview.ShapeableImageView;

public final class ArticleRelatedLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView bodyText;

  @NonNull
  public final ShapeableImageView image;

  @NonNull
  public final MaxLineTextViewGroup maxLineView;

  @NonNull
  public final TextView titleText;

  private ArticleRelatedLayoutBinding(@NonNull ConstraintLayout rootView, @NonNull TextView bodyText,
      @NonNull ShapeableImageView image, @NonNull MaxLineTextViewGroup maxLineView,
      @NonNull TextView titleText) {
    this.rootView = rootView;
    this.bodyText = bodyText;
    this.image = image;
    this.maxLineView = maxLineView;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ArticleRelatedLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ArticleRelatedLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflated root as the return value, and the parent only supplies layout
    // params. attachToParent true with a null parent throws a NullPointerException at addView.
    View root = inflater.inflate(R.layout.article_related_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ArticleRelatedLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The lookup order is body_text, image, max_line_view, title_text, and it decides which id the
    // message names when several are absent.
    missingId: {
      id = R.id.body_text;
      TextView bodyText = ViewBindings.findChildViewById(rootView, id);
      if (bodyText == null) {
        break missingId;
      }

      id = R.id.image;
      ShapeableImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.max_line_view;
      MaxLineTextViewGroup maxLineView = ViewBindings.findChildViewById(rootView, id);
      if (maxLineView == null) {
        break missingId;
      }

      id = R.id.title_text;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // rootView must be a ConstraintLayout. When called from the group layout, the view found
      // under a related slot id must be this layout's own root.
      return new ArticleRelatedLayoutBinding((ConstraintLayout) rootView, bodyText, image,
          maxLineView, titleText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
