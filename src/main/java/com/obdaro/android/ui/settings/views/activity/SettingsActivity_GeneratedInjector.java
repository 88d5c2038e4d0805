/*
 * Declares the one method an injection component implements to fill a SettingsActivity's injected
 * members.
 */
package com.obdaro.android.ui.settings.views.activity;

public interface SettingsActivity_GeneratedInjector {
    void injectSettingsActivity(SettingsActivity settingsActivity);
}
