/*
 * Declares the one method that injects the application object; SingletonC implements it.
 */
package com.obdaro.android.ui.application;

public interface MobileLocalNewsApplication_GeneratedInjector {
  void injectMobileLocalNewsApplication(MobileLocalNewsApplication mobileLocalNewsApplication);
}
