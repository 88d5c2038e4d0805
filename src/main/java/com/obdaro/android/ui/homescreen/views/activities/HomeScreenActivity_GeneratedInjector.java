/*
 * Declares one method that takes a HomeScreenActivity to inject its dependencies.
 */
package com.obdaro.android.ui.homescreen.views.activities;

public interface HomeScreenActivity_GeneratedInjector {
  void injectHomeScreenActivity(HomeScreenActivity homeScreenActivity);
}
