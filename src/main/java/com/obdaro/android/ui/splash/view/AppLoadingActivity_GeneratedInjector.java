/*
 * Declares the one method an injection component implements to fill an AppLoadingActivity's
 * injected members.
 */
package com.obdaro.android.ui.splash.view;

public interface AppLoadingActivity_GeneratedInjector {
    void injectAppLoadingActivity(AppLoadingActivity appLoadingActivity);
}
