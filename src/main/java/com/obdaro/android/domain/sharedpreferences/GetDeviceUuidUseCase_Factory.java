/*
 * Creates `GetDeviceUuidUseCase` instances for Dagger from a `UserPreferenceRepository` provider.
 * `get` asks the provider for a repository on each call and builds a new use case through
 * `newInstance`. `create` accepts either a Dagger provider or a `javax.inject` provider, wrapping
 * the latter with `Providers.asDaggerProvider` so both store the same type.
 */
package com.obdaro.android.domain.sharedpreferences;

import com.obdaro.android.data.preferences.UserPreferenceRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class GetDeviceUuidUseCase_Factory implements Factory<GetDeviceUuidUseCase> {
  private final Provider<UserPreferenceRepository> sharedPreferencesRepositoryProvider;

  public GetDeviceUuidUseCase_Factory(
      Provider<UserPreferenceRepository> sharedPreferencesRepositoryProvider) {
    this.sharedPreferencesRepositoryProvider = sharedPreferencesRepositoryProvider;
  }

  @Override
  public GetDeviceUuidUseCase get() {
    // Returns a fresh use case on each call; any reuse of the repository comes from the provider,
    // not from this factory.
    return newInstance(sharedPreferencesRepositoryProvider.get());
  }

  public static GetDeviceUuidUseCase_Factory create(
      javax.inject.Provider<UserPreferenceRepository> sharedPreferencesRepositoryProvider) {
    return new GetDeviceUuidUseCase_Factory(Providers.asDaggerProvider(sharedPreferencesRepositoryProvider));
  }

  public static GetDeviceUuidUseCase_Factory create(
      Provider<UserPreferenceRepository> sharedPreferencesRepositoryProvider) {
    return new GetDeviceUuidUseCase_Factory(sharedPreferencesRepositoryProvider);
  }

  public static GetDeviceUuidUseCase newInstance(UserPreferenceRepository sharedPreferencesRepository) {
    return new GetDeviceUuidUseCase(sharedPreferencesRepository);
  }
}
