/*
 * Builds LoadDisplayAppearanceUseCase objects for Dagger by pulling a UserPreferenceRepository
 * from the held provider each time get is called. The two static create overloads take either a
 * javax.inject provider, which is wrapped through Providers.asDaggerProvider, or a Dagger provider
 * used as is. newInstance builds the use case straight from a repository that has already been
 * resolved.
 */
package com.obdaro.android.domain;

import com.obdaro.android.data.preferences.UserPreferenceRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class LoadDisplayAppearanceUseCase_Factory implements Factory<LoadDisplayAppearanceUseCase> {
  private final Provider<UserPreferenceRepository> userPreferenceRepositoryProvider;

  public LoadDisplayAppearanceUseCase_Factory(
      Provider<UserPreferenceRepository> userPreferenceRepositoryProvider) {
    this.userPreferenceRepositoryProvider = userPreferenceRepositoryProvider;
  }

  @Override
  public LoadDisplayAppearanceUseCase get() {
    // The repository is fetched again on every get, so whether use cases share one repository
    // depends on the provider's scope.
    return newInstance(userPreferenceRepositoryProvider.get());
  }

  public static LoadDisplayAppearanceUseCase_Factory create(
      javax.inject.Provider<UserPreferenceRepository> userPreferenceRepositoryProvider) {
    return new LoadDisplayAppearanceUseCase_Factory(Providers.asDaggerProvider(userPreferenceRepositoryProvider));
  }

  public static LoadDisplayAppearanceUseCase_Factory create(
      Provider<UserPreferenceRepository> userPreferenceRepositoryProvider) {
    return new LoadDisplayAppearanceUseCase_Factory(userPreferenceRepositoryProvider);
  }

  public static LoadDisplayAppearanceUseCase newInstance(
      UserPreferenceRepository userPreferenceRepository) {
    return new LoadDisplayAppearanceUseCase(userPreferenceRepository);
  }
}
