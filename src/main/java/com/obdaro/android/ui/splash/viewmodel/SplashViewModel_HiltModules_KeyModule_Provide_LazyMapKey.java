/*
 * Holds SplashViewModel's fully qualified name as the KeyModule map key, plus a typed reference
 * field.
 */
package com.obdaro.android.ui.splash.viewmodel;

public final class SplashViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.obdaro.android.ui.splash.viewmodel.SplashViewModel";

  static SplashViewModel keepFieldType;
}
