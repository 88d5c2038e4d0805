/*
 * Builds MobileLocalNewsInitializer instances whose only dependency is a GetTesterProxyUseCase.
 * get resolves the use case from its provider and passes it to newInstance, which is the plain
 * constructor call.
 */
package com.obdaro.android.ui.application;

import com.obdaro.android.domain.loading.GetTesterProxyUseCase;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class MobileLocalNewsInitializer_Factory implements Factory<MobileLocalNewsInitializer> {
  private final Provider<GetTesterProxyUseCase> getTesterProxyUseCaseProvider;

  public MobileLocalNewsInitializer_Factory(
      Provider<GetTesterProxyUseCase> getTesterProxyUseCaseProvider) {
    this.getTesterProxyUseCaseProvider = getTesterProxyUseCaseProvider;
  }

  @Override
  public MobileLocalNewsInitializer get() {
    // Resolves the use case on every call, because this factory caches nothing itself.
    return newInstance(getTesterProxyUseCaseProvider.get());
  }

  public static MobileLocalNewsInitializer_Factory create(
      javax.inject.Provider<GetTesterProxyUseCase> getTesterProxyUseCaseProvider) {
    // Wraps a javax.inject provider so that the javax overload and the Dagger overload build the
    // same kind of factory.
    return new MobileLocalNewsInitializer_Factory(Providers.asDaggerProvider(getTesterProxyUseCaseProvider));
  }

  public static MobileLocalNewsInitializer_Factory create(
      Provider<GetTesterProxyUseCase> getTesterProxyUseCaseProvider) {
    return new MobileLocalNewsInitializer_Factory(getTesterProxyUseCaseProvider);
  }

  public static MobileLocalNewsInitializer newInstance(GetTesterProxyUseCase getTesterProxyUseCase) {
    return new MobileLocalNewsInitializer(getTesterProxyUseCase);
  }
}
