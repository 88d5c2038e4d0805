/*
 * Wires the article_media_video layout to typed final fields so callers can reach its video frame,
 * player controls, subtitles, still image, error views and labels without repeated id lookups. The
 * root is a CardView. There are two ways in: inflate creates a fresh copy and always ends in bind,
 * or a caller hands an already-inflated root straight to bind. bind resolves all nineteen child
 * ids in a fixed order and builds the instance only when every one is found. Otherwise it throws a
 * NullPointerException naming the first id it could not find.
 */
package com.obdaro.android.mln.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerControlView;
import androidx.media3.ui.SubtitleView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdaro.android.mln.R;

import pl.droidsonroids.gif.GifImageView;

public final class ArticleMediaVideoBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, whose return type is narrowed to CardView so callers
   * need no cast.
   */
  @NonNull
  private final CardView rootView;

  @NonNull
  public final FrameLayout adOverlay;

  @NonNull
  public final TextView bylineView;

  @NonNull
  public final View cardModePadding;

  @NonNull
  public final ConstraintLayout constraintLayout;

  @NonNull
  public final PlayerControlView controller;

  @NonNull
  public final GifImageView errorGifSurface;

  /**
   * A ConstraintLayout Group draws nothing itself. Setting its visibility applies to the views the
   * layout lists for it, so those views change together through this one field.
   */
  @NonNull
  public final Group errorGroup;

  @NonNull
  public final TextView errorMessage;

  @NonNull
  public final TextView errorSadFace;

  @NonNull
  public final TextView nativeView;

  @NonNull
  public final View overlay;

  @NonNull
  public final View shutter;

  /**
   * Also a Group, so its visibility drives the still-image views the layout assigns to it rather
   * than a single view.
   */
  @NonNull
  public final Group stillGroup;

  @NonNull
  public final ImageView stillImage;

  @NonNull
  public final ImageView stillPlayIcon;

  @NonNull
  public final SubtitleView subtitleView;

  @NonNull
  public final TextView titleView;

  @NonNull
  public final AspectRatioFrameLayout videoFrame;

  @NonNull
  public final ProgressBar videoSpinner;

  /**
   * Private, so bind is the only way to create an instance, and every field has passed its null
   * check before it gets here.
   */
  private ArticleMediaVideoBinding(@NonNull CardView rootView, @NonNull FrameLayout adOverlay,
      @NonNull TextView bylineView, @NonNull View cardModePadding,
      @NonNull ConstraintLayout constraintLayout, @NonNull PlayerControlView controller,
      @NonNull GifImageView errorGifSurface, @NonNull Group errorGroup,
      @NonNull TextView errorMessage, @NonNull TextView errorSadFace, @NonNull TextView nativeView,
      @NonNull View overlay, @NonNull View shutter, @NonNull Group stillGroup,
      @NonNull ImageView stillImage, @NonNull ImageView stillPlayIcon,
      @NonNull SubtitleView subtitleView, @NonNull TextView titleView,
      @NonNull AspectRatioFrameLayout videoFrame, @NonNull ProgressBar videoSpinner) {
    this.rootView = rootView;
    this.adOverlay = adOverlay;
    this.bylineView = bylineView;
    this.cardModePadding = cardModePadding;
    this.constraintLayout = constraintLayout;
    this.controller = controller;
    this.errorGifSurface = errorGifSurface;
    this.errorGroup = errorGroup;
    this.errorMessage = errorMessage;
    this.errorSadFace = errorSadFace;
    this.nativeView = nativeView;
    this.overlay = overlay;
    this.shutter = shutter;
    this.stillGroup = stillGroup;
    this.stillImage = stillImage;
    this.stillPlayIcon = stillPlayIcon;
    this.subtitleView = subtitleView;
    this.titleView = titleView;
    this.videoFrame = videoFrame;
    this.videoSpinner = videoSpinner;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ArticleMediaVideoBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as passing no parent. The root gets no layout params from a parent and stays unattached
    // until the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ArticleMediaVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed even when attaching. With a parent, LayoutInflater uses it only to build the
    // root's layout params and returns the inflated root instead of the parent, so bind receives
    // the CardView. When attachToParent is true, parent must not be null, or addView throws a
    // NullPointerException.
    View root = inflater.inflate(R.layout.article_media_video, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be the root of this layout. If it is not a CardView, the cast at the end throws
   * a ClassCastException, and that happens only after all the child lookups have succeeded.
   */
  @NonNull
  public static ArticleMediaVideoBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // On each failed lookup the code breaks out of this block while id still holds the id just
    // tried, so the code after the block reports the first missing view in this order. Example: if
    // subtitle_view and video_spinner are both absent, id is R.id.subtitle_view at the break, and
    // video_spinner is never searched.
    missingId: {
      id = R.id.ad_overlay;
      // The generic result takes its type from the local variable. A view found under this id but
      // of another class therefore fails with a ClassCastException on this assignment instead of
      // producing null.
      FrameLayout adOverlay = ViewBindings.findChildViewById(rootView, id);
      if (adOverlay == null) {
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

      id = R.id.controller;
      PlayerControlView controller = ViewBindings.findChildViewById(rootView, id);
      if (controller == null) {
        break missingId;
      }

      id = R.id.error_gif_surface;
      GifImageView errorGifSurface = ViewBindings.findChildViewById(rootView, id);
      if (errorGifSurface == null) {
        break missingId;
      }

      id = R.id.error_group;
      Group errorGroup = ViewBindings.findChildViewById(rootView, id);
      if (errorGroup == null) {
        break missingId;
      }

      id = R.id.error_message;
      TextView errorMessage = ViewBindings.findChildViewById(rootView, id);
      if (errorMessage == null) {
        break missingId;
      }

      id = R.id.error_sad_face;
      TextView errorSadFace = ViewBindings.findChildViewById(rootView, id);
      if (errorSadFace == null) {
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

      id = R.id.shutter;
      View shutter = ViewBindings.findChildViewById(rootView, id);
      if (shutter == null) {
        break missingId;
      }

      id = R.id.still_group;
      Group stillGroup = ViewBindings.findChildViewById(rootView, id);
      if (stillGroup == null) {
        break missingId;
      }

      id = R.id.still_image;
      ImageView stillImage = ViewBindings.findChildViewById(rootView, id);
      if (stillImage == null) {
        break missingId;
      }

      id = R.id.still_play_icon;
      ImageView stillPlayIcon = ViewBindings.findChildViewById(rootView, id);
      if (stillPlayIcon == null) {
        break missingId;
      }

      id = R.id.subtitle_view;
      SubtitleView subtitleView = ViewBindings.findChildViewById(rootView, id);
      if (subtitleView == null) {
        break missingId;
      }

      id = R.id.title_view;
      TextView titleView = ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      id = R.id.video_frame;
      AspectRatioFrameLayout videoFrame = ViewBindings.findChildViewById(rootView, id);
      if (videoFrame == null) {
        break missingId;
      }

      id = R.id.video_spinner;
      ProgressBar videoSpinner = ViewBindings.findChildViewById(rootView, id);
      if (videoSpinner == null) {
        break missingId;
      }

      // Reached only when every lookup above returned a view.
      return new ArticleMediaVideoBinding((CardView) rootView, adOverlay, bylineView, cardModePadding,
          constraintLayout, controller, errorGifSurface, errorGroup, errorMessage, errorSadFace,
          nativeView, overlay, shutter, stillGroup, stillImage, stillPlayIcon, subtitleView,
          titleView, videoFrame, videoSpinner);
    }
    // getResourceName returns the package:type/entry form, so the message ends in something like
    // ":id/video_spinner" after the package name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
