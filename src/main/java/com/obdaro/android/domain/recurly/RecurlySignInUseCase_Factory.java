/*
 * Creates `RecurlySignInUseCase` instances for Dagger: `get` pulls a `RecurlyRepository` from the
 * stored provider on each call and passes it to `newInstance`. The two `create` overloads accept
 * either a Dagger or a `javax.inject` provider; the latter is adapted through
 * `Providers.asDaggerProvider`.
 */
package com.obdaro.android.domain.recurly;

import com.obdaro.android.data.recurly.RecurlyRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class RecurlySignInUseCase_Factory implements Factory<RecurlySignInUseCase> {
  private final Provider<RecurlyRepository> repositoryProvider;

  public RecurlySignInUseCase_Factory(Provider<RecurlyRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public RecurlySignInUseCase get() {
    // Builds a new use case on every call and does no caching, so whether the repository is shared
    // depends on the provider.
    return newInstance(repositoryProvider.get());
  }

  public static RecurlySignInUseCase_Factory create(
      javax.inject.Provider<RecurlyRepository> repositoryProvider) {
    return new RecurlySignInUseCase_Factory(Providers.asDaggerProvider(repositoryProvider));
  }

  public static RecurlySignInUseCase_Factory create(Provider<RecurlyRepository> repositoryProvider) {
    return new RecurlySignInUseCase_Factory(repositoryProvider);
  }

  public static RecurlySignInUseCase newInstance(RecurlyRepository repository) {
    return new RecurlySignInUseCase(repository);
  }
}
