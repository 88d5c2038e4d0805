/*
 * Resolves a navigation uri to a category and subcategory, then tells an attached CategoryView
 * what to show or which lookup failed. It keeps a category list, a weakly held view and an
 * optional target uri. attachView, setCategories and setNavigation each store their input and
 * rerun configureView, which reaches the view only when both a view and a uri are present.
 */
package com.obdaro.android.ui.category.viewmodel;

import com.obdaro.android.ui.application.AppStateManager;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.obdaro.mlndata.content.util.RxDataUtils;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.lang.ref.WeakReference;
import java.util.List;

import timber.log.Timber;

public class ViewCategoryNavPresenter {

  private ImmutableList<Category> categories;
  /**
   * Held weakly so the presenter never keeps a view alive; once detachView clears it,
   * configurations only log.
   */
  private WeakReference<CategoryView> viewRef;
  private Optional<MlnUri> targetUri;

  public ViewCategoryNavPresenter() {
    viewRef = new WeakReference<>(null);
    categories = ImmutableList.of();
    targetUri = Optional.absent();
  }

  public void attachView(CategoryView catView) {
    viewRef = new WeakReference<>(catView);
    configureView();
  }

  public void detachView() {
    viewRef.clear();
  }

  public void setCategories(List<Category> categories) {
    this.categories = ImmutableList.copyOf(categories);
    configureView();
  }

  public void setNavigation(MlnUri uri) {
    targetUri = Optional.fromNullable(uri);
    configureView();
  }

  /**
   * Unlike setNavigation, this does not reconfigure the view. The stored uri is used the next time
   * attachView, setCategories or setNavigation runs.
   */
  public void updateTargetUri(MlnUri uri) {
    targetUri = Optional.fromNullable(uri);
  }

  private void configureView() {
    CategoryView viewInstance = viewRef.get();
    if (categories.isEmpty()) {
      // force loading of categories and subcategories
      categories = ImmutableList.copyOf(AppStateManager.INSTANCE.getAppData().component2().getCategories());
    }
    // The category fallback above runs even when the view or the uri is missing, so the list is
    // already filled by the first real configuration.
    if (viewInstance == null) {
      Timber.d("configureView called when no view was attached");
    } else if (!targetUri.isPresent()) {
      Timber.d("configureView called with viewAttached but no navigable uri");
    } else {
      MlnUri uri = targetUri.get();
      Timber.d("configuring view with uri %s", uri);
      setViewConfiguration(viewInstance, uri);
    }
  }

  private void setViewConfiguration(CategoryView viewInstance, MlnUri uri) {
    Optional<Category> targetCategory = resolveCategory(uri);
    Optional<Subcategory> targetSubcategory = Optional.absent();
    if (targetCategory.isPresent()) {
      targetSubcategory = resolveSubcategory(targetCategory.get(), uri);
    }
    // Category failure is reported first, so exactly one of the three view callbacks runs for each
    // resolved uri.
    if (!targetCategory.isPresent()) {
      viewInstance.onCategoryNotFound(uri);
    } else if (!targetSubcategory.isPresent()) {
      viewInstance.onSubcategoryNotFound(uri);
    } else {
      viewInstance.configureForCategory(targetCategory.get(), targetSubcategory.get());
    }
  }

  private Optional<Category> resolveCategory(MlnUri uri) {
    return Iterables.tryFind(categories, RxDataUtils.filterAsPredicate(uri.getCategoryFilter()));
  }

  private Optional<Subcategory> resolveSubcategory(final Category targetCategory, MlnUri uri) {
    ImmutableList<Subcategory>
      subcategories =
      ImmutableList.copyOf(targetCategory.getSubcategories());
    if (uri.getSubcategoryFilter() != null) {
      return Iterables.tryFind(subcategories,
        RxDataUtils.filterAsPredicate(
          uri.getSubcategoryFilter()));
    }
    // Without a subcategory filter, the first subcategory wins. A category with no subcategories
    // yields absent, and the view gets onSubcategoryNotFound.
    return Optional.fromNullable(Iterables.getFirst(subcategories, null));
  }

  public interface CategoryView {
    void configureForCategory(Category category, Subcategory targetSubcategory);

    void onCategoryNotFound(MlnUri viewUri);

    void onSubcategoryNotFound(MlnUri viewUri);
  }

}
