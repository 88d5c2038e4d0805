/*
 * Declares the Hilt injection method that fills the @Inject fields of a TesterLoginActivity
 * instance.
 */
package com.obdaro.android.ui.test.view.activity;

import dagger.hilt.codegen.OriginatingElement;

@OriginatingElement(
    topLevelClass = TesterLoginActivity.class
)
public interface TesterLoginActivity_GeneratedInjector {
  void injectTesterLoginActivity(TesterLoginActivity testerLoginActivity);
}
