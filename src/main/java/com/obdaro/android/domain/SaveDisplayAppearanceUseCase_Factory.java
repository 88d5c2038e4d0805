/*
 * Builds SaveDisplayAppearanceUseCase objects for Dagger by pulling a UserPreferenceRepository
 * from the held provider each time get runs. The two create overloads take either a javax.inject
 * provider, which is wrapped through Providers.asDaggerProvider, or a Dagger provider used
 * unchanged. newInstance builds the use case from a repository that has already been resolved.
 */
package com.obdaro.android.domain;

import com.obdaro.android.data.preferences.UserPreferenceRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class SaveDisplayAppearanceUseCase_Factory implements Factory<SaveDisplayAppearanceUseCase> {
  private final Provider<UserPreferenceRepository> userPreferenceRepositoryProvider;

  public SaveDisplayAppearanceUseCase_Factory(
      Provider<UserPreferenceRepository> userPreferenceRepositoryProvider) {
    this.userPreferenceRepositoryProvider = userPreferenceRepositoryProvider;
  }

  @Override
  public SaveDisplayAppearanceUseCase get() {
    // Each call asks the provider afresh, so whether use cases share one repository depends on how
    // that provider is scoped.
    return newInstance(userPreferenceRepositoryProvider.get());
  }

  public static SaveDisplayAppearanceUseCase_Factory create(
      javax.inject.Provider<UserPreferenceRepository> userPreferenceRepositoryProvider) {
    return new SaveDisplayAppearanceUseCase_Factory(Providers.asDaggerProvider(userPreferenceRepositoryProvider));
  }

  public static SaveDisplayAppearanceUseCase_Factory create(
      Provider<UserPreferenceRepository> userPreferenceRepositoryProvider) {
    return new SaveDisplayAppearanceUseCase_Factory(userPreferenceRepositoryProvider);
  }

  public static SaveDisplayAppearanceUseCase newInstance(
      UserPreferenceRepository userPreferenceRepository) {
    return new SaveDisplayAppearanceUseCase(userPreferenceRepository);
  }
}
