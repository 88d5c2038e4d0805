/*
 * Text view that truncates its text with an ending ellipsis to fit its width times its line limit.
 * It keeps the full text so the text can be truncated again when the width changes.
 */
package com.obdaro.android.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

public class EllipsizingTextView extends AppCompatTextView {
  private static final int MAX_ELLIPSIZE_LINES = 100;
  private int mMaxLines;
  private CharSequence mFullText;

  public EllipsizingTextView(Context context) {
    this(context, null /* attrs */);
  }

  public EllipsizingTextView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    final int[] attrsArray = new int[]{
      android.R.attr.maxLines
    };
    final TypedArray array = context.obtainStyledAttributes(attrs, attrsArray, defStyle, 0);

    // Falls back to one line when the layout gives no maxLines.
    mMaxLines = array.getInteger(0, 1);

    array.recycle();
  }

  @Override
  public void setText(CharSequence text, TextView.BufferType type) {
    mFullText = text;
    // Example: a width of 200 and 3 lines allow 600 pixels of text before the ellipsis. A zero
    // width, as before layout, or more than MAX_ELLIPSIZE_LINES lines leaves the text untouched.
    if (getWidth() != 0 && mMaxLines <= MAX_ELLIPSIZE_LINES) {
      text = TextUtils.ellipsize(text, getPaint(), getWidth() * mMaxLines, TextUtils.TruncateAt.END, false /* preserveLength */, null /* callback */);
    }
    super.setText(text, type);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // Reapplies the full, untruncated text on width changes, so a wider view shows more of it.
    if (w > 0 && oldw != w) {
      setText(mFullText != null ? mFullText : "");
    }
  }

  @Override
  public void setMaxLines(int maxLines) {
    super.setMaxLines(maxLines);
    // Kept in step with the superclass so the next setText truncates to the new limit.
    mMaxLines = maxLines;
  }
}
