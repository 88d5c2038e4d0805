/*
 * Builds UpdateAppIdUseCase objects for Dagger from two providers, one for the user preference
 * repository and one for the tester repository. get resolves both on every call and passes them to
 * newInstance in that fixed order. The create overloads accept javax.inject providers, which are
 * wrapped through Providers.asDaggerProvider, or Dagger providers used directly.
 */
package com.obdaro.android.domain;

import com.obdaro.android.data.preferences.UserPreferenceRepository;
import com.obdaro.android.data.tester.TesterRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class UpdateAppIdUseCase_Factory implements Factory<UpdateAppIdUseCase> {
  private final Provider<UserPreferenceRepository> sharedPreferencesRepositoryProvider;

  private final Provider<TesterRepository> testerRepositoryProvider;

  public UpdateAppIdUseCase_Factory(
      Provider<UserPreferenceRepository> sharedPreferencesRepositoryProvider,
      Provider<TesterRepository> testerRepositoryProvider) {
    this.sharedPreferencesRepositoryProvider = sharedPreferencesRepositoryProvider;
    this.testerRepositoryProvider = testerRepositoryProvider;
  }

  @Override
  public UpdateAppIdUseCase get() {
    // Both dependencies are requested on every call, so whether use cases share instances is up to
    // each provider's scope. The argument order must match the UpdateAppIdUseCase constructor:
    // preferences first, then tester.
    return newInstance(sharedPreferencesRepositoryProvider.get(), testerRepositoryProvider.get());
  }

  public static UpdateAppIdUseCase_Factory create(
      javax.inject.Provider<UserPreferenceRepository> sharedPreferencesRepositoryProvider,
      javax.inject.Provider<TesterRepository> testerRepositoryProvider) {
    // Each javax.inject provider is wrapped separately, so the two dependencies are handled the
    // same way as the Dagger-provider overload.
    return new UpdateAppIdUseCase_Factory(Providers.asDaggerProvider(sharedPreferencesRepositoryProvider), Providers.asDaggerProvider(testerRepositoryProvider));
  }

  public static UpdateAppIdUseCase_Factory create(
      Provider<UserPreferenceRepository> sharedPreferencesRepositoryProvider,
      Provider<TesterRepository> testerRepositoryProvider) {
    return new UpdateAppIdUseCase_Factory(sharedPreferencesRepositoryProvider, testerRepositoryProvider);
  }

  public static UpdateAppIdUseCase newInstance(
      UserPreferenceRepository sharedPreferencesRepository, TesterRepository testerRepository) {
    return new UpdateAppIdUseCase(sharedPreferencesRepository, testerRepository);
  }
}
