package com.obdaro.android.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.obdaro.android.mln.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * <p>The <code>AspectFrameLayout</code> is a view that constrains its width or height (depending
 * on the constraint dimension) according to a pre-determined aspect ratio of the other
 * dimension.</p>
 * <p>The <code>fillSpace</code> attribute makes both dimensions measure exactly, and the
 * <code>fitSpace</code> attribute shrinks the reference dimension when the constrained one would
 * not fit in the available space.</p>
 */
public class AspectFrameLayout extends FrameLayout {
  private static final int CONSTRAIN_WIDTH = 0;
  private static final int CONSTRAIN_HEIGHT = 1;

  private int constraint;
  // True when the layout resize should happen.
  private boolean enableRatio;
  // Ratio of the constrained dimension to the reference dimension.
  private float ratio;
  // True when the layout should measure both dimensions exactly to fill the available space.
  private boolean fillSpace;
  // True when the layout should try to fit into available space.
  private boolean fitSpace;

  private Spec spec = new Spec();

  public AspectFrameLayout(Context context) {
    this(context, null);
  }

  public AspectFrameLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    this(context, attrs, defStyleAttr);
  }

  public AspectFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    TypedArray typedArray =
      context.obtainStyledAttributes(attrs, R.styleable.AspectFrameLayout);

    // Styleable indexes are used directly, so they must stay in step with the attribute order in
    // the AspectFrameLayout declaration.
    ratio = typedArray.getFloat(0, 1.0f);

    int constraint =
      typedArray.getInt(1, 0);

    fillSpace = typedArray.getBoolean(3, false);
    fitSpace = typedArray.getBoolean(4, false);

    enableRatio = typedArray.getBoolean(2, true);

    typedArray.recycle();

    // Any constraint value in XML other than 0 or 1 fails inflation immediately.
    switch (constraint) {
      case 0:
        this.constraint = CONSTRAIN_WIDTH;
        break;
      case 1:
        this.constraint = CONSTRAIN_HEIGHT;
        break;
      default:
        throw new IllegalArgumentException("Reference dimension must be width or height");
    }
  }


  /**
   * Returns the width or height constraint for the layout.
   */
  @ConstrainedDimension
  public int getConstraint() {
    return constraint;
  }

  /**
   * Sets the width or height constraint for the layout.
   *
   * @param constraint the constraint dimension, either width or height
   */
  public void setConstraint(@ConstrainedDimension int constraint) {
    // No range check here, unlike the constructor; an unknown value makes onMeasure skip the ratio
    // and measure as given.
    this.constraint = constraint;
    requestLayout();
  }


  /**
   * Returns the ratio for the layout.
   */
  public float getRatio() {
    return ratio;
  }

  /**
   * Sets the ratio for the layout.
   */
  public void setRatio(float ratio) {
    this.ratio = ratio;
    requestLayout();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);

    int height = MeasureSpec.getSize(heightMeasureSpec);
    int heightMODE = MeasureSpec.getMode(heightMeasureSpec);

    // When filling space, measure both dimensions exactly.
    if (fillSpace) {
      widthMode = MeasureSpec.EXACTLY;
      heightMODE = MeasureSpec.EXACTLY;
    }

    if (enableRatio) {
      switch (constraint) {
        case CONSTRAIN_WIDTH:
          if (constrain(height, width, spec)) {
            height = spec.reference;
          }
          width = spec.constraint;
          // The constrained side takes the reference side's mode, so with fillSpace both become
          // EXACTLY.
          widthMode = heightMODE;
          break;
        case CONSTRAIN_HEIGHT:
          if (constrain(width, height, spec)) {
            width = spec.reference;
          }
          height = spec.constraint;
          heightMODE = widthMode;
          break;
      }
    }

    super.onMeasure(
      MeasureSpec.makeMeasureSpec(width, widthMode),
      MeasureSpec.makeMeasureSpec(height, heightMODE)
    );
  }

  /**
   * Example with ratio 0.5 and fitSpace: a reference of 400 wants 200, but with only 150 available
   * the reference shrinks to 300 and the constraint becomes 150.
   */
  private boolean constrain(int reference, int constrainedActual, Spec spec) {
    spec.reference = reference;
    spec.constraint = (int) (reference * ratio);
    if (!fitSpace || spec.constraint <= constrainedActual) {
      return false;
    }

    // A ratio of 0 gives a constraint of 0, so this branch is never reached; the truncating casts
    // can come out a pixel short.
    spec.reference = (int) (constrainedActual / ratio);
    spec.constraint = (int) (spec.reference * ratio);

    return true;
  }

  private static class Spec {
    int reference;
    int constraint;
  }

  @SuppressWarnings("WeakerAccess")
  @Retention(RetentionPolicy.SOURCE)
  public @interface ConstrainedDimension {}
}
