/*
 * Static helpers that read a view's margins and fit a measured size to a MeasureSpec. Every margin
 * getter goes through getMarginLayoutParams and returns 0 when the layout params are missing or
 * carry no margins, so callers can add the results without checks.
 */
package com.obdaro.android.ui.components.utils;

import android.view.View;
import android.view.ViewGroup;

/**
 * An enum with no constants cannot be instantiated, leaving only the static methods.
 */
public enum MeasureUtils {
  ;

  /**
   * Sum of left and right margins, e.g. margins of 8 and 12 give 20.
   */
  public static int getMarginWidth(View view) {
    final ViewGroup.MarginLayoutParams marginLayoutParams = getMarginLayoutParams(view);
    return marginLayoutParams != null ?
      marginLayoutParams.leftMargin + marginLayoutParams.rightMargin :
      0;
  }

  public static int getMarginHeight(View view) {
    final ViewGroup.MarginLayoutParams marginLayoutParams = getMarginLayoutParams(view);
    return marginLayoutParams != null ?
      marginLayoutParams.topMargin + marginLayoutParams.bottomMargin :
      0;
  }

  public static int getMarginLeft(View view) {
    final ViewGroup.MarginLayoutParams marginLayoutParams = getMarginLayoutParams(view);
    return marginLayoutParams != null ?
      marginLayoutParams.leftMargin :
      0;
  }

  public static int getMarginTop(View view) {
    final ViewGroup.MarginLayoutParams marginLayoutParams = getMarginLayoutParams(view);
    return marginLayoutParams != null ?
      marginLayoutParams.topMargin :
      0;
  }

  public static int getMarginRight(View view) {
    final ViewGroup.MarginLayoutParams marginLayoutParams = getMarginLayoutParams(view);
    return marginLayoutParams != null ?
      marginLayoutParams.rightMargin :
      0;
  }

  public static int getMarginBottom(View view) {
    final ViewGroup.MarginLayoutParams marginLayoutParams = getMarginLayoutParams(view);
    return marginLayoutParams != null ?
      marginLayoutParams.bottomMargin :
      0;
  }

  public static ViewGroup.MarginLayoutParams getMarginLayoutParams(View view) {
    final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
    // A plain ViewGroup.LayoutParams without margin fields yields null; a null view throws here
    // because getLayoutParams is called on it.
    return layoutParams != null && layoutParams instanceof ViewGroup.MarginLayoutParams ?
      (ViewGroup.MarginLayoutParams) layoutParams :
      null;
  }

  /**
   * AT_MOST caps value at the spec size, EXACTLY replaces it, and UNSPECIFIED leaves it unchanged;
   * e.g. value 300 gives 200 under AT_MOST 200, 200 under EXACTLY 200, and 300 under UNSPECIFIED.
   */
  public static int clampToSpec(int value, int spec) {
    final int specMode = View.MeasureSpec.getMode(spec);
    final int specSize = View.MeasureSpec.getSize(spec);
    switch (specMode) {
      case View.MeasureSpec.AT_MOST:
        value = Math.min(value, specSize);
        break;
      case View.MeasureSpec.EXACTLY:
        value = specSize;
        break;
    }
    return value;
  }
}
