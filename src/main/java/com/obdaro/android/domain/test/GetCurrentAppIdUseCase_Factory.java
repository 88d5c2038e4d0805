/*
 * Creates `GetCurrentAppIdUseCase` instances for Dagger. `get` takes a `TesterRepository` from the
 * stored provider and passes it to `newInstance`. The `create` overloads accept a Dagger provider
 * directly or adapt a `javax.inject` provider first.
 */
package com.obdaro.android.domain.test;

import com.obdaro.android.data.tester.TesterRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class GetCurrentAppIdUseCase_Factory implements Factory<GetCurrentAppIdUseCase> {
  private final Provider<TesterRepository> testerRepositoryProvider;

  public GetCurrentAppIdUseCase_Factory(Provider<TesterRepository> testerRepositoryProvider) {
    this.testerRepositoryProvider = testerRepositoryProvider;
  }

  @Override
  public GetCurrentAppIdUseCase get() {
    // No instance is cached: each call constructs a new use case around whatever repository the
    // provider returns.
    return newInstance(testerRepositoryProvider.get());
  }

  public static GetCurrentAppIdUseCase_Factory create(
      javax.inject.Provider<TesterRepository> testerRepositoryProvider) {
    return new GetCurrentAppIdUseCase_Factory(Providers.asDaggerProvider(testerRepositoryProvider));
  }

  public static GetCurrentAppIdUseCase_Factory create(
      Provider<TesterRepository> testerRepositoryProvider) {
    return new GetCurrentAppIdUseCase_Factory(testerRepositoryProvider);
  }

  public static GetCurrentAppIdUseCase newInstance(TesterRepository testerRepository) {
    return new GetCurrentAppIdUseCase(testerRepository);
  }
}
