/*
 * Binds the fullscreen video viewer layout, whose root is itself a VideoPlayerView with no
 * children to look up. bind checks for null and casts the root, so the same object becomes both
 * the root and playerView.
 */
package com.obdaro.android.mln.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.obdaro.android.mln.R;
import com.obdaro.android.ui.video.view.VideoPlayerView;

public final class ActivityFullscreenVideoViewerBinding implements ViewBinding {
  @NonNull
  private final VideoPlayerView rootView;

  @NonNull
  public final VideoPlayerView playerView;

  private ActivityFullscreenVideoViewerBinding(@NonNull VideoPlayerView rootView,
      @NonNull VideoPlayerView playerView) {
    this.rootView = rootView;
    this.playerView = playerView;
  }

  @Override
  @NonNull
  public VideoPlayerView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFullscreenVideoViewerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFullscreenVideoViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_fullscreen_video_viewer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFullscreenVideoViewerBinding bind(@NonNull View rootView) {
    // Needed because casting null succeeds; without this check, a null root would produce a
    // binding whose fields are null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any other view class fails here with ClassCastException.
    VideoPlayerView playerView = (VideoPlayerView) rootView;

    return new ActivityFullscreenVideoViewerBinding((VideoPlayerView) rootView, playerView);
  }
}
