/*
 * Declares the one method an injection component implements to fill a ComposableSettingsFragment's
 * injected members.
 */
package com.obdaro.android.ui.settings.views.fragment;

public interface ComposableSettingsFragment_GeneratedInjector {
    void injectComposableSettingsFragment(ComposableSettingsFragment composableSettingsFragment);
}
