/*
 * Auto-complete field whose enoughToFilter always returns true, so suggestions are filtered and
 * offered for any text length, even with nothing typed, instead of waiting for a character
 * threshold.
 */
package com.obdaro.android.ui.components;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

public class AlwaysCompleteTextView extends AppCompatAutoCompleteTextView {
  public AlwaysCompleteTextView(Context context) {
    super(context);
  }

  public AlwaysCompleteTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public AlwaysCompleteTextView(Context context, AttributeSet attrs,
                                int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public boolean enoughToFilter() {
    return true;
  }
}
