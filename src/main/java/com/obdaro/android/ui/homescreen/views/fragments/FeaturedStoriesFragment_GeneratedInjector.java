/*
 * Declares one method that takes a FeaturedStoriesFragment to inject its dependencies.
 */
package com.obdaro.android.ui.homescreen.views.fragments;

public interface FeaturedStoriesFragment_GeneratedInjector {
  void injectFeaturedStoriesFragment(FeaturedStoriesFragment featuredStoriesFragment);
}
