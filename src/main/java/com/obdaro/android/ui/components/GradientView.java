/*
 * Reads orientation, type, two colors, size ratios and optional size caps from XML in init.
 * buildGradient then turns these values into one GradientDrawable used as the background.
 * onMeasure sizes the view from the offered size, the ratios and the caps. The drawable is not
 * rebuilt after construction.
 */
package com.obdaro.android.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.obdaro.android.mln.R;

/**
 * <p>GradientView draws a two-color gradient as its background. Its size is a ratio of the
 * available space, optionally capped by a maximum width and height. Orientation, type and colors
 * can be set in XML.</p>
 *
 * @see android.graphics.drawable.GradientDrawable
 * @see GradientDrawable.Orientation
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class GradientView extends View {

  // The XML orientation integer indexes this array, and the chosen name is passed to
  // Orientation.valueOf. The order here therefore fixes what each XML value means, and values must
  // stay within the eight entries.
  private static final String[] ORIENTATION_NAMES = new String[]{
    "BL_TR",
    "BOTTOM_TOP",
    "BR_TL",
    "LEFT_RIGHT",
    "RIGHT_LEFT",
    "TL_BR",
    "TOP_BOTTOM",
    "TR_BL",
  };

  public static final int DEFAULT_ORIENTATION = 0; // BL_TR
  // Only index 0 exists, so the type attribute must be 0.
  private static final int[] GRADIENT_TYPES = new int[]{
    GradientDrawable.LINEAR_GRADIENT
  };
  public static final int DEFAULT_TYPE = 0; // Linear
  public static final int DEFAULT_COLOR = 0x00000000;
  private int mGradientOrientation;
  private int mGradientType;
  private int[] mGradientColors;
  private GradientDrawable mGradient;
  private float mGradientHeightRatio;
  private float mGradientWidthRatio;
  private int mMaxWidth;
  private int mMaxHeight;

  public GradientView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.GradientView,
      defStyle, 0);
    init(typedArray);
    typedArray.recycle();
  }

  public GradientView(Context context, AttributeSet attrs) {
    super(context, attrs);

    TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.GradientView);
    init(typedArray);
    typedArray.recycle();
  }

  private void init(TypedArray typedArray) {
    mGradientOrientation = typedArray.getInt(4, DEFAULT_ORIENTATION);
    mGradientType = typedArray.getInt(7, DEFAULT_TYPE);

    mGradientColors = new int[]{
      typedArray.getColor(5, DEFAULT_COLOR),
      typedArray.getColor(6, DEFAULT_COLOR)
    };

    mGradientHeightRatio = typedArray.getFloat(2, 1f);
    mGradientWidthRatio = typedArray.getFloat(3, 1f);
    // Dimensions are truncated to whole pixels; 0, the default, means no cap in onMeasure.
    mMaxWidth = (int) typedArray.getDimension(1, 0);
    mMaxHeight = (int) typedArray.getDimension(0, 0);

    buildGradient();
  }

  private void buildGradient() {
    final GradientDrawable.Orientation orientation =
      GradientDrawable.Orientation.valueOf(ORIENTATION_NAMES[mGradientOrientation]);
    final int gradientType = GRADIENT_TYPES[mGradientType];

    mGradient = new GradientDrawable(orientation, mGradientColors);
    mGradient.setGradientType(gradientType);

    setBackground(mGradient);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Only the spec sizes are used, whatever the measure mode. Example: with 400 by 300 offered, a
    // width ratio of 0.5, a height ratio of 1 and a max width of 150, the width is min(200, 150) =
    // 150 and the height is 300.
    int targetW = MeasureSpec.getSize(widthMeasureSpec);
    int targetH = MeasureSpec.getSize(heightMeasureSpec);

    int widthCandidate = (int) (targetW * mGradientWidthRatio);
    int heightCandidate = (int) (targetH * mGradientHeightRatio);

    if (mMaxWidth > 0) {
      widthCandidate = Math.min(widthCandidate, mMaxWidth);
    }

    if (mMaxHeight > 0) {
      heightCandidate = Math.min(heightCandidate, mMaxHeight);
    }


    // A ratio above 1 is clamped back to the offered size, so the view never measures larger than
    // what it is offered.
    final int finalWidth = Math.min(widthCandidate, targetW);
    final int finalHeight = Math.min(heightCandidate, targetH);

    setMeasuredDimension(finalWidth, finalHeight);
  }

}
