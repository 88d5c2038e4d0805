/*
 * Binds the views of the fragment_video_portrait layout, a ConstraintLayout root, to typed final
 * fields. The layout holds a player control view, a subtitle view, a video frame, a loading
 * spinner, error views, a title and two image buttons. The inflate overloads inflate the layout
 * and pass its root to bind, which can also be called on a root inflated elsewhere. bind takes the
 * root itself as constraintContainer, then finds the other eleven views by id in a fixed order. It
 * throws NullPointerException naming the first id it cannot resolve, so a returned binding never
 * has a null field.
 */
package com.obdaro.android.mln.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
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

import pl.droidsonroids.gif.GifImageView;

public final class FragmentVideoPortraitBinding implements ViewBinding {
  /**
   * The same instance is stored again in constraintContainer, because bind supplies the root for
   * both.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout constraintContainer;

  @NonNull
  public final PlayerControlView controller;

  @NonNull
  public final GifImageView errorGifSurface;

  /**
   * A ConstraintLayout Group, so visibility set on it applies to every view it references.
   */
  @NonNull
  public final Group errorGroup;

  @NonNull
  public final TextView errorMessage;

  @NonNull
  public final TextView errorSadFace;

  /**
   * Bound only as a view. No click handling is attached anywhere in this class.
   */
  @NonNull
  public final ImageButton exitFullscreen;

  @NonNull
  public final ProgressBar loadingSpinner;

  @NonNull
  public final ImageButton share;

  @NonNull
  public final SubtitleView subtitleView;

  @NonNull
  public final TextView title;

  @NonNull
  public final AspectRatioFrameLayout videoFrame;

  /**
   * Called only from bind after all eleven lookups succeed, so no parameter is null.
   */
  private FragmentVideoPortraitBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout constraintContainer, @NonNull PlayerControlView controller,
      @NonNull GifImageView errorGifSurface, @NonNull Group errorGroup,
      @NonNull TextView errorMessage, @NonNull TextView errorSadFace,
      @NonNull ImageButton exitFullscreen, @NonNull ProgressBar loadingSpinner,
      @NonNull ImageButton share, @NonNull SubtitleView subtitleView, @NonNull TextView title,
      @NonNull AspectRatioFrameLayout videoFrame) {
    this.rootView = rootView;
    this.constraintContainer = constraintContainer;
    this.controller = controller;
    this.errorGifSurface = errorGifSurface;
    this.errorGroup = errorGroup;
    this.errorMessage = errorMessage;
    this.errorSadFace = errorSadFace;
    this.exitFullscreen = exitFullscreen;
    this.loadingSpinner = loadingSpinner;
    this.share = share;
    this.subtitleView = subtitleView;
    this.title = title;
    this.videoFrame = videoFrame;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentVideoPortraitBinding inflate(@NonNull LayoutInflater inflater) {
    // The root is inflated detached, with no container to supply layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentVideoPortraitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view as the layout root; layout params still come from
    // parent when it is non-null.
    View root = inflater.inflate(R.layout.fragment_video_portrait, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true, since addView is invoked on it.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentVideoPortraitBinding bind(@NonNull View rootView) {
    // id holds the first required view that could not be found.
    int id;
    // Each id is set before its search, so breaking from this labeled block leaves id naming the
    // missing view. Success returns inside the block, and the code after it handles only failure.
    missingId: {
      // The root plays the container role and is cast rather than looked up, so it cannot be
      // reported missing. A non-ConstraintLayout root throws ClassCastException here, before any
      // lookup.
      ConstraintLayout constraintContainer = (ConstraintLayout) rootView;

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

      id = R.id.exit_fullscreen;
      ImageButton exitFullscreen = ViewBindings.findChildViewById(rootView, id);
      if (exitFullscreen == null) {
        break missingId;
      }

      id = R.id.loading_spinner;
      ProgressBar loadingSpinner = ViewBindings.findChildViewById(rootView, id);
      if (loadingSpinner == null) {
        break missingId;
      }

      // share and exitFullscreen are both ImageButtons. If both are missing, exitFullscreen is
      // reported, because it is checked first.
      id = R.id.share;
      ImageButton share = ViewBindings.findChildViewById(rootView, id);
      if (share == null) {
        break missingId;
      }

      id = R.id.subtitle_view;
      SubtitleView subtitleView = ViewBindings.findChildViewById(rootView, id);
      if (subtitleView == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.video_frame;
      AspectRatioFrameLayout videoFrame = ViewBindings.findChildViewById(rootView, id);
      if (videoFrame == null) {
        break missingId;
      }

      return new FragmentVideoPortraitBinding((ConstraintLayout) rootView, constraintContainer,
          controller, errorGifSurface, errorGroup, errorMessage, errorSadFace, exitFullscreen,
          loadingSpinner, share, subtitleView, title, videoFrame);
    }
    // getResourceName yields the package:type/name form, for example one ending in id/title when
    // the title view is absent. Since checks stop at the first miss, later missing views go
    // unreported until that one is present.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
