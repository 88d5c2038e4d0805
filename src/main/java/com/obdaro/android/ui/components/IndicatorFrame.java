/*
 * Frame that slides its first child right by a clamped fraction of maxDistance. It draws an
 * indicator drawable in the revealed space, with a height that grows as the child moves further.
 * setIndicated stores the fraction and moves the child, and dispatchDraw derives the indicator's
 * size from the child's current translation.
 */
package com.obdaro.android.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.obdaro.android.mln.R;

public class IndicatorFrame extends FrameLayout {
  private final Drawable indicator;
  private final float maxDistance;
  private final float indicatorSpace;
  private float percentIndicated;

  public IndicatorFrame(Context context) {
    super(context);
    indicator = null;
    maxDistance = -1;
    indicatorSpace = 0;
  }

  public IndicatorFrame(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }
  public IndicatorFrame(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.IndicatorFrame);
    indicator =  array.getDrawable(0);
    maxDistance = array.getDimension(2, -1);
    percentIndicated = array.getFloat(3, 0);
    final float padding =
      array.getDimension(1, 0);
    array.recycle();
    if (indicator != null){
      indicatorSpace = indicator.getIntrinsicWidth() + padding;
    } else {
      indicatorSpace = 0;
    }

    setIndicated(percentIndicated);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // Repeats the constructor's call because children inflated from XML are added only after the
    // constructor, so only now is there a child to translate.
    setIndicated(percentIndicated);
  }

  public void setIndicated(float percent) {
    // Clamped to 0..1, so the child moves between 0 and maxDistance.
    this.percentIndicated = Math.min(1f, Math.max(0, percent));
    if (getChildCount() > 0) {
      getChildAt(0).setTranslationX(maxDistance * percentIndicated);
    }

    invalidate();
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);
    if (indicator != null && maxDistance > 0 && getChildCount() > 0) {
      final int indicatorX = indicator.getIntrinsicWidth();
      final int parentHeight = getMeasuredHeight();
      final int height = parentHeight - getPaddingTop() - getPaddingBottom();
      final float distanceX = getChildAt(0).getTranslationX();
      final float indicatedSpace = maxDistance - indicatorSpace;
      final float indicated = distanceX - indicatorSpace;
      // Example: maxDistance 100, indicatorSpace 20 and a translation of 60 give 40/80 = 0.5. A
      // 200-pixel height without padding then gives 100, so the indicator spans 50 to 150,
      // centered vertically.
      final float percentIndicated = indicated / indicatedSpace;
      final int availableDistance = (int) (height * percentIndicated);
      final int remainingDistance = parentHeight - availableDistance;
      final int cushion = remainingDistance / 2;
      final int top = cushion;
      final int bottom = parentHeight - top;
      final int left = getPaddingLeft();
      // The right bound is left plus the intrinsic width, so left padding shifts the drawn
      // indicator.
      indicator.setBounds(left, top, left + indicatorX, bottom);
      indicator.draw(canvas);
    }

  }

}
