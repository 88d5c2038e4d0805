/*
 * Builds SaveAutoPlaySettingUseCase objects for Dagger by pulling a UserPreferenceRepository from
 * the held provider on each get. The create overloads take either a javax.inject provider, which
 * is wrapped through Providers.asDaggerProvider, or a Dagger provider directly. newInstance builds
 * the use case from a repository that has already been resolved.
 */
package com.obdaro.android.domain;

import com.obdaro.android.data.preferences.UserPreferenceRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class SaveAutoPlaySettingUseCase_Factory implements Factory<SaveAutoPlaySettingUseCase> {
  private final Provider<UserPreferenceRepository> userPreferenceRepositoryProvider;

  public SaveAutoPlaySettingUseCase_Factory(
      Provider<UserPreferenceRepository> userPreferenceRepositoryProvider) {
    this.userPreferenceRepositoryProvider = userPreferenceRepositoryProvider;
  }

  @Override
  public SaveAutoPlaySettingUseCase get() {
    // A repository is requested on every call, so whether use cases share one repository depends
    // on the provider's scope.
    return newInstance(userPreferenceRepositoryProvider.get());
  }

  public static SaveAutoPlaySettingUseCase_Factory create(
      javax.inject.Provider<UserPreferenceRepository> userPreferenceRepositoryProvider) {
    return new SaveAutoPlaySettingUseCase_Factory(Providers.asDaggerProvider(userPreferenceRepositoryProvider));
  }

  public static SaveAutoPlaySettingUseCase_Factory create(
      Provider<UserPreferenceRepository> userPreferenceRepositoryProvider) {
    return new SaveAutoPlaySettingUseCase_Factory(userPreferenceRepositoryProvider);
  }

  public static SaveAutoPlaySettingUseCase newInstance(
      UserPreferenceRepository userPreferenceRepository) {
    return new SaveAutoPlaySettingUseCase(userPreferenceRepository);
  }
}
