/*
 * Frame layout that shows either a content view supplied by the caller or an inflated error panel
 * with a title, a subtitle, a tinted icon and a tinted circle behind it. The panel is inflated in
 * the instance initializer, before any constructor body runs, so it is the first child.
 * setContentView adds the content as a later child. onEmpty, the empty-status listener callback,
 * swaps which of the two is visible and on top, and setError fills the panel by error type. Touch
 * and vertical-scroll queries go to the content view when one is set.
 */
package com.obdaro.android.ui.error;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixrotor.android.mln.streams.util.DrawableTinter;
import com.ixrotor.android.mln.streams.util.EmptyRecyclerViewWatcher;
import com.newssynergy.farm.R;

public class EmptiableListContainer extends FrameLayout implements EmptyRecyclerViewWatcher.OnEmptyStatusListener {

  public enum ErrorType {
    INTERNET,
    LOADING,
    CONTENT
  }

  private ConstraintLayout layout;
  private TextView textView;
  private TextView subtextView;
  private ImageView imageBackground;
  private ImageView image;
  private boolean contentEmpty = true;
  private View contentView;
  private Boolean darkMode;

  {
    // Inflated with attachToRoot false and then added explicitly, so the returned view is the
    // inflated root rather than this container, and the error views are looked up inside it.
    final View view = LayoutInflater.from(getContext()).inflate(R.layout.categoryviewer_empty_list_layout, this, false);
    layout = view.findViewById(R.id.error_layout);
    textView = view.findViewById(R.id.text);
    subtextView = view.findViewById(R.id.subtext);
    imageBackground = view.findViewById(R.id.image_background);
    image = view.findViewById(R.id.image);
    addView(view);
  }


  public EmptiableListContainer(Context context) {
    this(context, null);
  }

  public EmptiableListContainer(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }


  public EmptiableListContainer(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * A null or unrecognised errorType leaves the text and icon as they were, but the circle
   * background is still re-tinted with contrastBackgroundColor.
   */
  public void setError(ErrorType errorType, Integer contrastTextColor, Integer contrastBackgroundColor) {

    Drawable drawable = null;

    if (errorType == ErrorType.INTERNET) {
      textView.setText(R.string.error_internet_text);
      subtextView.setText(R.string.error_internet_subtext);
      drawable = DrawableTinter.getDrawable(getContext(), R.drawable.ic_network_connection_error, contrastTextColor);
    } else if (errorType == ErrorType.LOADING) {
      textView.setText(R.string.error_loading_text);
      subtextView.setText(R.string.error_loading_subtext);
      drawable = DrawableTinter.getDrawable(getContext(), R.drawable.ic_sync_problem_white_24dp, contrastTextColor);
    } else if (errorType == ErrorType.CONTENT) {
      textView.setText(R.string.error_content_text);
      subtextView.setText(R.string.error_content_subtext);
      drawable = DrawableTinter.getDrawable(getContext(), R.drawable.news_paper, contrastTextColor);
    }

    if (drawable != null) {
      image.setImageDrawable(drawable);
    }

    final Drawable backgroundDrawable =
      DrawableTinter.getDrawable(getContext(), R.drawable.circle_background, contrastBackgroundColor);
    imageBackground.setImageDrawable(backgroundDrawable);
  }

  @Override
  public void onEmpty(boolean empty) {
    if (empty) {
      if (contentView != null) {
        contentView.setVisibility(GONE);
      }
      layout.setVisibility(VISIBLE);
      // bringToFront moves the panel to the end of the child list, so FrameLayout draws it above
      // the content.
      layout.bringToFront();
    } else {
      // because of the FrameLayout's drawing order, push the list to the top so that it is
      // visible.
      if (contentView == null) {
        // Showing content needs a content view, so setContentView must be called before reporting
        // non-empty.
        throw new IllegalStateException("Unable to mark null content as non-empty");
      }
      contentView.bringToFront();
      contentView.setVisibility(VISIBLE);
      layout.setVisibility(GONE);
    }
    contentEmpty = empty;
  }

  /**
   * Removes any previous content view first; passing null just clears it. The new view is added
   * after the error panel, so it draws above the panel until onEmpty reorders them.
   */
  public void setContentView(View contentView) {
    if (this.contentView != null) {
      this.removeView(this.contentView);
    }

    if (contentView != null) {
      this.addView(contentView);
    }

    this.contentView = contentView;
  }

  public void setMessage(CharSequence txt) {
    this.textView.setText(txt);
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    if (contentView != null) {
      return contentView.onTouchEvent(ev);
    } else {
      return super.onTouchEvent(ev);
    }
  }

  @Override
  public boolean canScrollVertically(int direction) {
    // With no content view the container reports that it cannot scroll in either direction.
    return (contentView != null) ? contentView.canScrollVertically(direction) : false;
  }
}
