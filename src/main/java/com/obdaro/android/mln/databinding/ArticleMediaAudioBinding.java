/*
 * Binds the audio card used for article media: a CardView root around a ConstraintLayout with a
 * background image and a cropped image, a play icon placed by two guidelines, title, byline and
 * native texts, an overlay and a padding view. inflate creates the layout and hands the root to
 * bind. bind looks up eleven children in alphabetical id order and builds the binding only when
 * all are present. Otherwise it throws a NullPointerException naming the first id not found, so
 * callers can treat every public field as non-null.
 */
package com.obdaro.android.mln.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdaro.android.mln.R;
import com.obdaro.android.ui.components.CropImageView;

public final class ArticleMediaAudioBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageView audioBackground;

  @NonNull
  public final ImageView audioPlayIcon;

  @NonNull
  public final TextView bylineView;

  /**
   * Declared as a plain View, so any view class with the card_mode_padding id passes the lookup;
   * overlay works the same way.
   */
  @NonNull
  public final View cardModePadding;

  @NonNull
  public final ConstraintLayout constraintLayout;

  /**
   * Typed as CropImageView, so a plain ImageView with this id makes bind throw ClassCastException.
   */
  @NonNull
  public final CropImageView imageView;

  @NonNull
  public final TextView nativeView;

  @NonNull
  public final View overlay;

  /**
   * Guidelines are views in the hierarchy, so both must be present with these ids even though they
   * draw nothing.
   */
  @NonNull
  public final Guideline playEnd;

  @NonNull
  public final Guideline playStart;

  @NonNull
  public final TextView titleView;

  private ArticleMediaAudioBinding(@NonNull CardView rootView, @NonNull ImageView audioBackground,
      @NonNull ImageView audioPlayIcon, @NonNull TextView bylineView,
      @NonNull View cardModePadding, @NonNull ConstraintLayout constraintLayout,
      @NonNull CropImageView imageView, @NonNull TextView nativeView, @NonNull View overlay,
      @NonNull Guideline playEnd, @NonNull Guideline playStart, @NonNull TextView titleView) {
    this.rootView = rootView;
    this.audioBackground = audioBackground;
    this.audioPlayIcon = audioPlayIcon;
    this.bylineView = bylineView;
    this.cardModePadding = cardModePadding;
    this.constraintLayout = constraintLayout;
    this.imageView = imageView;
    this.nativeView = nativeView;
    this.overlay = overlay;
    this.playEnd = playEnd;
    this.playStart = playStart;
    this.titleView = titleView;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ArticleMediaAudioBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so the root is inflated without parent layout params and left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ArticleMediaAudioBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the root; addView below does, which is why attachToParent set to
    // true needs a non-null parent.
    View root = inflater.inflate(R.layout.article_media_audio, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ArticleMediaAudioBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Lookups run in this order and the first null skips the rest. For example, if both overlay
      // and title_view are missing, only overlay is reported.
      id = R.id.audio_background;
      ImageView audioBackground = ViewBindings.findChildViewById(rootView, id);
      if (audioBackground == null) {
        break missingId;
      }

      id = R.id.audio_play_icon;
      ImageView audioPlayIcon = ViewBindings.findChildViewById(rootView, id);
      if (audioPlayIcon == null) {
        break missingId;
      }

      id = R.id.byline_view;
      TextView bylineView = ViewBindings.findChildViewById(rootView, id);
      if (bylineView == null) {
        break missingId;
      }

      id = R.id.card_mode_padding;
      View cardModePadding = ViewBindings.findChildViewById(rootView, id);
      if (cardModePadding == null) {
        break missingId;
      }

      id = R.id.constraint_layout;
      ConstraintLayout constraintLayout = ViewBindings.findChildViewById(rootView, id);
      if (constraintLayout == null) {
        break missingId;
      }

      id = R.id.image_view;
      CropImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.native_view;
      TextView nativeView = ViewBindings.findChildViewById(rootView, id);
      if (nativeView == null) {
        break missingId;
      }

      id = R.id.overlay;
      View overlay = ViewBindings.findChildViewById(rootView, id);
      if (overlay == null) {
        break missingId;
      }

      id = R.id.play_end;
      Guideline playEnd = ViewBindings.findChildViewById(rootView, id);
      if (playEnd == null) {
        break missingId;
      }

      id = R.id.play_start;
      Guideline playStart = ViewBindings.findChildViewById(rootView, id);
      if (playStart == null) {
        break missingId;
      }

      id = R.id.title_view;
      TextView titleView = ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      // The CardView cast runs last, so a wrong root class shows up only after every child has
      // been found.
      return new ArticleMediaAudioBinding((CardView) rootView, audioBackground, audioPlayIcon,
          bylineView, cardModePadding, constraintLayout, imageView, nativeView, overlay, playEnd,
          playStart, titleView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
