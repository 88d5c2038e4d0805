/*
 * Declares the single method that injects an AppSelectionFragment instance.
 */
package com.obdaro.android.ui.test.view.fragment;

public interface AppSelectionFragment_GeneratedInjector {
  void injectAppSelectionFragment(AppSelectionFragment appSelectionFragment);
}
