/*
 * Builds GetTesterProxyUseCase objects for Dagger by pulling a TesterRepository from the held
 * provider on each get. The create overloads take either a javax.inject provider, which is wrapped
 * through Providers.asDaggerProvider, or a Dagger provider directly. newInstance builds the use
 * case from a repository that has already been resolved.
 */
package com.obdaro.android.domain.loading;

import com.obdaro.android.data.tester.TesterRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class GetTesterProxyUseCase_Factory implements Factory<GetTesterProxyUseCase> {
  private final Provider<TesterRepository> repositoryProvider;

  public GetTesterProxyUseCase_Factory(Provider<TesterRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public GetTesterProxyUseCase get() {
    return newInstance(repositoryProvider.get());
  }

  public static GetTesterProxyUseCase_Factory create(
      javax.inject.Provider<TesterRepository> repositoryProvider) {
    return new GetTesterProxyUseCase_Factory(Providers.asDaggerProvider(repositoryProvider));
  }

  public static GetTesterProxyUseCase_Factory create(
      Provider<TesterRepository> repositoryProvider) {
    return new GetTesterProxyUseCase_Factory(repositoryProvider);
  }

  public static GetTesterProxyUseCase newInstance(TesterRepository repository) {
    return new GetTesterProxyUseCase(repository);
  }
}
