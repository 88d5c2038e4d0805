/*
 * Builds LoadAutoPlaySettingUseCase for Dagger. On each get(), it takes a UserPreferenceRepository
 * from the stored provider. Each use case therefore receives whatever that provider returns at
 * call time, whether a shared or a fresh repository.
 */
package com.obdaro.android.domain;

import com.obdaro.android.data.preferences.UserPreferenceRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class LoadAutoPlaySettingUseCase_Factory implements Factory<LoadAutoPlaySettingUseCase> {
  private final Provider<UserPreferenceRepository> userPreferenceRepositoryProvider;

  public LoadAutoPlaySettingUseCase_Factory(
      Provider<UserPreferenceRepository> userPreferenceRepositoryProvider) {
    this.userPreferenceRepositoryProvider = userPreferenceRepositoryProvider;
  }

  @Override
  public LoadAutoPlaySettingUseCase get() {
    // The provider is queried per call, not once at construction.
    return newInstance(userPreferenceRepositoryProvider.get());
  }

  /**
   * Adapts a javax.inject.Provider with Providers.asDaggerProvider, so callers holding either
   * provider type can build the factory.
   */
  public static LoadAutoPlaySettingUseCase_Factory create(
      javax.inject.Provider<UserPreferenceRepository> userPreferenceRepositoryProvider) {
    return new LoadAutoPlaySettingUseCase_Factory(Providers.asDaggerProvider(userPreferenceRepositoryProvider));
  }

  public static LoadAutoPlaySettingUseCase_Factory create(
      Provider<UserPreferenceRepository> userPreferenceRepositoryProvider) {
    return new LoadAutoPlaySettingUseCase_Factory(userPreferenceRepositoryProvider);
  }

  /**
   * Builds the use case straight from a repository, with no provider involved.
   */
  public static LoadAutoPlaySettingUseCase newInstance(
      UserPreferenceRepository userPreferenceRepository) {
    return new LoadAutoPlaySettingUseCase(userPreferenceRepository);
  }
}
