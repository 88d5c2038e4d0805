/*
 * Supplies one fragment per subcategory to a SubcategoryViewPager, building each through
 * SubcategoryFragmentFactory. Each fragment is remembered weakly by position, so a still-live
 * fragment is handed back rather than rebuilt. Before each pager update, startUpdate sets the
 * pager's offscreen page limit from the types of the pages on either side of the current one. Only
 * the current fragment is resumed, as set by the behavior flag passed to the superclass.
 */
package com.obdaro.android.ui.category.view.utils;

import android.content.Context;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.obdaro.android.ui.category.view.factory.SubcategoryFragmentFactory;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;

import java.lang.ref.WeakReference;
import java.util.List;

public class SubcategoryPagerAdapter extends FragmentStatePagerAdapter {

  private WeakReference<Context> wContext;
  private List<Subcategory> mSubcategories;
  private String mCatId;
  /**
   * Weak references let fragments the pager has destroyed be collected; a cleared entry is treated
   * as absent and rebuilt.
   */
  private SparseArray<WeakReference<Fragment>> existingFragments = new SparseArray<>();

  public SubcategoryPagerAdapter(Context context, FragmentManager fm, String catId, List<Subcategory> subcategories) {
    super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    mSubcategories = subcategories;
    mCatId = catId;
    wContext = new WeakReference<>(context);
  }

  @Override
  public int getCount() {
    return mSubcategories.size();
  }

  @SuppressWarnings("ConstantConditions")
  @Override
  public Fragment getItem(int position) {
    WeakReference<Fragment> fragmentWeakReference = existingFragments.get(position);
    final Fragment fragment = (fragmentWeakReference != null ? fragmentWeakReference.get() : null);
    // A new fragment is built only when the cache has none for this position and the context is
    // still reachable.
    final Context context = wContext.get();
    if (fragment == null && context != null) {
      final Subcategory subcategory = mSubcategories.get(position);
      final Fragment newFragment = SubcategoryFragmentFactory.createSubcategoryView(context, mCatId, subcategory);
      existingFragments.put(position, new WeakReference<>(newFragment));
      return newFragment;
    }
    return fragment;
  }

  public Subcategory getSubcategory(int index) {
    return mSubcategories.get(index);
  }

  public SubcategoryType getSubcategoryType(int index) {
    return mSubcategories.get(index).getSubcategoryType();
  }

  @Override
  public CharSequence getPageTitle(int position) {
    return getSubcategory(position).getName();
  }

  @Override
  public void startUpdate(ViewGroup container) {
    // The container must be a SubcategoryViewPager, otherwise this cast throws.
    SubcategoryViewPager pager = (SubcategoryViewPager) container;
    int currentIndex = pager.getCurrentItem();
    int lastIndex = mSubcategories.size() - 1;
    // Clamping makes nextIndex or prevIndex equal the current index at either end, and the checks
    // below skip that side. Example: on page 0 of three, prevIndex is 0 and skipped while
    // nextIndex is 1; if page 1 is TRAFFIC, the limit becomes 0.
    int nextIndex = Math.min(currentIndex + 1, lastIndex);
    int prevIndex = Math.max(currentIndex - 1, 0);

    // Default to one offscreen page, then drop it when adjacent to a web view or traffic page
    int offscreenPages = 1;

    if (nextIndex != currentIndex) {
      SubcategoryType subcategoryType = getSubcategoryType(nextIndex);
      if (subcategoryType.equals(SubcategoryType.WEB_VIEW) || subcategoryType.equals(SubcategoryType.TRAFFIC)) {
        // Don't keep the next page offscreen
        offscreenPages = 0;
      } else {
        offscreenPages = 1;
      }
    }
    if (prevIndex != currentIndex) {
      SubcategoryType subcategoryType = getSubcategoryType(prevIndex);
      if (subcategoryType.equals(SubcategoryType.WEB_VIEW) || subcategoryType.equals(SubcategoryType.TRAFFIC)) {
        // Don't keep the previous page offscreen
        offscreenPages = 0;
      }
    }
    pager.setOffscreenPageLimit(offscreenPages);
  }
}
