/*
 * Sets the application's initializer field. injectMembers takes an instance from the provider and
 * writes it through injectInitializer, which assigns the field directly, so the field must be
 * reachable from this package.
 */
package com.obdaro.android.ui.application;

import dagger.MembersInjector;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class MobileLocalNewsApplication_MembersInjector implements MembersInjector<MobileLocalNewsApplication> {
  private final Provider<MobileLocalNewsInitializer> initializerProvider;

  public MobileLocalNewsApplication_MembersInjector(
      Provider<MobileLocalNewsInitializer> initializerProvider) {
    this.initializerProvider = initializerProvider;
  }

  public static MembersInjector<MobileLocalNewsApplication> create(
      Provider<MobileLocalNewsInitializer> initializerProvider) {
    return new MobileLocalNewsApplication_MembersInjector(initializerProvider);
  }

  /**
   * Overload for javax.inject providers; it wraps the provider so that both overloads store the
   * same Dagger Provider type.
   */
  public static MembersInjector<MobileLocalNewsApplication> create(
      javax.inject.Provider<MobileLocalNewsInitializer> initializerProvider) {
    return new MobileLocalNewsApplication_MembersInjector(Providers.asDaggerProvider(initializerProvider));
  }

  @Override
  public void injectMembers(MobileLocalNewsApplication instance) {
    // Calls get on each injection, so whether the initializer is shared depends on how its binding
    // is scoped.
    injectInitializer(instance, initializerProvider.get());
  }

  public static void injectInitializer(MobileLocalNewsApplication instance,
      MobileLocalNewsInitializer initializer) {
    instance.initializer = initializer;
  }
}
