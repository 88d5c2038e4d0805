/*
 * Holds typed references to the eighteen named views of the view_video_cell layout under a
 * ConstraintLayout root. They include a Media3 control view, subtitle view and aspect-ratio frame,
 * still-image and error views, two ConstraintLayout Groups, overlays and text. inflate creates the
 * root and passes it to bind, which finds every required child by ID in field order and returns a
 * populated binding. If a child is missing, bind throws a NullPointerException naming the first ID
 * it could not find. constraintContainer is the root itself, so it and getRoot refer to the same
 * view.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerControlView;
import androidx.media3.ui.SubtitleView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdaro.android.mln.R;
import com.obdaro.android.ui.components.MaxLineTextViewGroup;

import pl.droidsonroids.gif.GifImageView;

public final class ViewVideoCellBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaxLineTextViewGroup VideoArticleMaxLineViewGroup;

  @NonNull
  public final FrameLayout adOverlay;

  @NonNull
  public final ConstraintLayout constraintContainer;

  /**
   * A Media3 PlayerControlView, looked up by ID like the others; bind does not connect it to any
   * player.
   */
  @NonNull
  public final PlayerControlView controllerTopless;

  @NonNull
  public final TextView darkVideoCardSubtitle;

  @NonNull
  public final TextView darkVideoCardTitle;

  /**
   * A GifImageView from the pl.droidsonroids.gif library, so this error surface can show an
   * animated GIF.
   */
  @NonNull
  public final GifImageView errorGifSurface;

  /**
   * errorGroup and stillGroup are ConstraintLayout Groups, which set the visibility of the views
   * they reference together rather than drawing anything themselves.
   */
  @NonNull
  public final Group errorGroup;

  @NonNull
  public final TextView errorMessage;

  @NonNull
  public final TextView errorSadFace;

  @NonNull
  public final ProgressBar loadingSpinner;

  /**
   * overlay and shutter are typed as plain View, so only View methods are available on them
   * without a cast.
   */
  @NonNull
  public final View overlay;

  @NonNull
  public final View shutter;

  @NonNull
  public final Group stillGroup;

  @NonNull
  public final ImageView stillImage;

  @NonNull
  public final ImageView stillPlayIcon;

  @NonNull
  public final SubtitleView subtitleView;

  /**
   * An AspectRatioFrameLayout, which resizes its content to match an aspect ratio set on it.
   */
  @NonNull
  public final AspectRatioFrameLayout videoFrame;

  private ViewVideoCellBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaxLineTextViewGroup VideoArticleMaxLineViewGroup, @NonNull FrameLayout adOverlay,
      @NonNull ConstraintLayout constraintContainer,
      @NonNull PlayerControlView controllerTopless,
      @NonNull TextView darkVideoCardSubtitle, @NonNull TextView darkVideoCardTitle,
      @NonNull GifImageView errorGifSurface, @NonNull Group errorGroup,
      @NonNull TextView errorMessage, @NonNull TextView errorSadFace,
      @NonNull ProgressBar loadingSpinner, @NonNull View overlay, @NonNull View shutter,
      @NonNull Group stillGroup, @NonNull ImageView stillImage, @NonNull ImageView stillPlayIcon,
      @NonNull SubtitleView subtitleView, @NonNull AspectRatioFrameLayout videoFrame) {
    this.rootView = rootView;
    this.VideoArticleMaxLineViewGroup = VideoArticleMaxLineViewGroup;
    this.adOverlay = adOverlay;
    this.constraintContainer = constraintContainer;
    this.controllerTopless = controllerTopless;
    this.darkVideoCardSubtitle = darkVideoCardSubtitle;
    this.darkVideoCardTitle = darkVideoCardTitle;
    this.errorGifSurface = errorGifSurface;
    this.errorGroup = errorGroup;
    this.errorMessage = errorMessage;
    this.errorSadFace = errorSadFace;
    this.loadingSpinner = loadingSpinner;
    this.overlay = overlay;
    this.shutter = shutter;
    this.stillGroup = stillGroup;
    this.stillImage = stillImage;
    this.stillPlayIcon = stillPlayIcon;
    this.subtitleView = subtitleView;
    this.videoFrame = videoFrame;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewVideoCellBinding inflate(@NonNull LayoutInflater inflater) {
    // The single-argument form leaves the root unattached, with no parent to build layout params
    // from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewVideoCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false here means the inflater only reads layout params from parent. Attaching is left to
    // addView below, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.view_video_cell, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewVideoCellBinding bind(@NonNull View rootView) {
    int id;
    // Seventeen lookups share this labeled block. Each sets id first, so the first null result
    // breaks out with that ID in id and the constructor is never reached.
    missingId: {
      id = R.id._video_article_max_line_view_group;
      MaxLineTextViewGroup VideoArticleMaxLineViewGroup = ViewBindings.findChildViewById(rootView, id);
      if (VideoArticleMaxLineViewGroup == null) {
        break missingId;
      }

      id = R.id.ad_overlay;
      FrameLayout adOverlay = ViewBindings.findChildViewById(rootView, id);
      if (adOverlay == null) {
        break missingId;
      }

      // constraintContainer has no lookup: it is the root cast to ConstraintLayout. So id is not
      // changed, and a wrong root type throws ClassCastException here instead of reporting a
      // missing ID.
      ConstraintLayout constraintContainer = (ConstraintLayout) rootView;

      id = R.id.controller_topless;
      PlayerControlView controllerTopless = ViewBindings.findChildViewById(rootView, id);
      if (controllerTopless == null) {
        break missingId;
      }

      id = R.id.dark_video_card_subtitle;
      TextView darkVideoCardSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (darkVideoCardSubtitle == null) {
        break missingId;
      }

      id = R.id.dark_video_card_title;
      TextView darkVideoCardTitle = ViewBindings.findChildViewById(rootView, id);
      if (darkVideoCardTitle == null) {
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

      id = R.id.loading_spinner;
      ProgressBar loadingSpinner = ViewBindings.findChildViewById(rootView, id);
      if (loadingSpinner == null) {
        break missingId;
      }

      // overlay and shutter are found as generic Views, so any view type carrying these IDs
      // satisfies the lookup.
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

      id = R.id.video_frame;
      AspectRatioFrameLayout videoFrame = ViewBindings.findChildViewById(rootView, id);
      if (videoFrame == null) {
        break missingId;
      }

      // The first argument and constraintContainer are the same root object, so the binding holds
      // the root twice.
      return new ViewVideoCellBinding((ConstraintLayout) rootView, VideoArticleMaxLineViewGroup,
          adOverlay, constraintContainer, controllerTopless, darkVideoCardSubtitle, darkVideoCardTitle,
          errorGifSurface, errorGroup, errorMessage, errorSadFace, loadingSpinner, overlay, shutter,
          stillGroup, stillImage, stillPlayIcon, subtitleView, videoFrame);
    }
    // Runs only after a break. A layout missing several of these views reports just the earliest
    // in lookup order; for example, error_message is reported when both it and shutter are absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
