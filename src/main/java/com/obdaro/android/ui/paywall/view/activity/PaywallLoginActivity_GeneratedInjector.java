/*
 * Hilt entry point installed in the activity component; the generated base class uses it to inject
 * dependencies into PaywallLoginActivity.
 */
package com.obdaro.android.ui.paywall.view.activity;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(
    topLevelClass = PaywallLoginActivity.class
)
@GeneratedEntryPoint
@InstallIn(ActivityComponent.class)
public interface PaywallLoginActivity_GeneratedInjector {
  void injectPaywallLoginActivity(PaywallLoginActivity paywallLoginActivity);
}
