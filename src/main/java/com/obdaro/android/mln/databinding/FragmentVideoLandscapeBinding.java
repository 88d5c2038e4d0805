/*
 * Binds the views of the fragment_video_landscape layout to typed final fields. The layout is a
 * ConstraintLayout root holding player controls, subtitles, a video frame, a loading spinner and
 * error views. The inflate overloads inflate the layout and pass its root to bind, and bind can
 * also be used on a root inflated elsewhere. bind casts the root for constraintContainer, then
 * looks up the other eight views by id in a fixed order. It throws NullPointerException with the
 * resource name of the first missing id, so any returned instance has all fields set.
 */
package com.obdaro.android.mln.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public final class FragmentVideoLandscapeBinding implements ViewBinding {
  /**
   * This is the same object as constraintContainer, since bind passes the one root into both
   * parameters.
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
   * A ConstraintLayout Group, which sets the visibility of the views it references in one call.
   */
  @NonNull
  public final Group errorGroup;

  @NonNull
  public final TextView errorMessage;

  @NonNull
  public final TextView errorSadFace;

  @NonNull
  public final ProgressBar loadingSpinner;

  @NonNull
  public final SubtitleView subtitleView;

  @NonNull
  public final AspectRatioFrameLayout videoFrame;

  /**
   * Reached only from bind once every lookup has returned a view, so every argument is non-null.
   */
  private FragmentVideoLandscapeBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout constraintContainer, @NonNull PlayerControlView controller,
      @NonNull GifImageView errorGifSurface, @NonNull Group errorGroup,
      @NonNull TextView errorMessage, @NonNull TextView errorSadFace,
      @NonNull ProgressBar loadingSpinner, @NonNull SubtitleView subtitleView,
      @NonNull AspectRatioFrameLayout videoFrame) {
    this.rootView = rootView;
    this.constraintContainer = constraintContainer;
    this.controller = controller;
    this.errorGifSurface = errorGifSurface;
    this.errorGroup = errorGroup;
    this.errorMessage = errorMessage;
    this.errorSadFace = errorSadFace;
    this.loadingSpinner = loadingSpinner;
    this.subtitleView = subtitleView;
    this.videoFrame = videoFrame;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentVideoLandscapeBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached and without parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentVideoLandscapeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is kept out of inflate so the returned view is the layout root; with true, inflate
    // would return parent, and bind would then search the wrong tree.
    View root = inflater.inflate(R.layout.fragment_video_landscape, parent, false);
    if (attachToParent) {
      // A true flag with a null parent fails here, so attaching needs a real container.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentVideoLandscapeBinding bind(@NonNull View rootView) {
    // id holds the first required view that could not be found.
    int id;
    // id is assigned before each search, so a break leaves it naming the lookup that failed; the
    // statements after the block run only on that path.
    missingId: {
      // The root itself fills the container role, so it is cast rather than searched for and can
      // never be reported missing. A root that is not a ConstraintLayout throws ClassCastException
      // here before any lookup runs.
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

      id = R.id.loading_spinner;
      ProgressBar loadingSpinner = ViewBindings.findChildViewById(rootView, id);
      if (loadingSpinner == null) {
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

      return new FragmentVideoLandscapeBinding((ConstraintLayout) rootView, constraintContainer,
          controller, errorGifSurface, errorGroup, errorMessage, errorSadFace, loadingSpinner,
          subtitleView, videoFrame);
    }
    // The message uses the full resource name, for example one ending in id/subtitle_view when
    // that view is absent. Only the first missing id in check order is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
