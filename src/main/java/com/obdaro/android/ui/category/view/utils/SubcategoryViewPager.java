/*
 * A ViewPager that stops taking swipes when the current page is a web view, video, traffic, radar
 * or weather subcategory, so that page's own gestures win. It asks a SubcategoryPagerAdapter for
 * the current page's type. Setting an adapter also marks the pager for a fresh layout.
 */
package com.obdaro.android.ui.category.view.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obdaro.mlndata.content.SubcategoryType;

@SuppressWarnings("unused")
public class SubcategoryViewPager extends ViewPager {
  public SubcategoryViewPager(Context context) {
    super(context);
  }

  public SubcategoryViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    PagerAdapter adapter = getAdapter();
    int currentIndex = getCurrentItem();
    // An empty adapter is skipped, since getSubcategoryType reads the list directly.
    if (adapter instanceof SubcategoryPagerAdapter && adapter.getCount() > 0) {
      // These subcategory pages handle their own touch gestures, so swipes are not intercepted
      SubcategoryType subcatType =
        ((SubcategoryPagerAdapter) adapter).getSubcategoryType(currentIndex);
      if (SubcategoryType.WEB_VIEW.equals(subcatType)) {
        return false;
      } else if (SubcategoryType.VIDEO.equals(subcatType)) {
        return false;
      } else if (SubcategoryType.TRAFFIC.equals(subcatType)) {
        return false;
      } else if (SubcategoryType.RADAR.equals(subcatType)) {
        return false;
      } else if (SubcategoryType.WEATHER.equals(subcatType)) {
        return false;
      }
    }
    // Other page types, an empty adapter and adapters of any other class keep the normal ViewPager
    // interception.
    return super.onInterceptTouchEvent(ev);
  }

  @Override
  public void setAdapter(final PagerAdapter adapter) {
    super.setAdapter(adapter);
    // forceLayout only flags this view; the layout itself runs on the next pass the framework
    // performs.
    forceLayout();
  }
}
