/*
 * Lets Dagger obtain a UserPreferenceRepository from RepositoryModule's INSTANCE. create() returns
 * one shared factory, and each get() goes through provideUserPreferenceRepository.
 */
package com.obdaro.android.di;

import com.obdaro.android.data.preferences.UserPreferenceRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class RepositoryModule_ProvideUserPreferenceRepositoryFactory implements Factory<UserPreferenceRepository> {
  @Override
  public UserPreferenceRepository get() {
    return provideUserPreferenceRepository();
  }

  public static RepositoryModule_ProvideUserPreferenceRepositoryFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static UserPreferenceRepository provideUserPreferenceRepository() {
    // A null from the module method makes checkNotNullFromProvides throw NullPointerException
    // instead of handing null to the caller.
    return Preconditions.checkNotNullFromProvides(RepositoryModule.INSTANCE.provideUserPreferenceRepository());
  }

  private static final class InstanceHolder {
    private static final RepositoryModule_ProvideUserPreferenceRepositoryFactory INSTANCE = new RepositoryModule_ProvideUserPreferenceRepositoryFactory();
  }
}
