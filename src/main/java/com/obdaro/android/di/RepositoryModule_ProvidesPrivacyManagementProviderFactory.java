/*
 * Lets Dagger obtain a PrivacyManagementProviderRepository from RepositoryModule's INSTANCE. One
 * lazily created factory, returned by create(), forwards each get() to
 * providesPrivacyManagementProvider.
 */
package com.obdaro.android.di;

import com.obdaro.android.data.privacymanager.PrivacyManagementProviderRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class RepositoryModule_ProvidesPrivacyManagementProviderFactory implements Factory<PrivacyManagementProviderRepository> {
  @Override
  public PrivacyManagementProviderRepository get() {
    return providesPrivacyManagementProvider();
  }

  public static RepositoryModule_ProvidesPrivacyManagementProviderFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static PrivacyManagementProviderRepository providesPrivacyManagementProvider() {
    // Whatever the module method returns is passed through unchanged, except that null is rejected
    // by checkNotNullFromProvides with an exception.
    return Preconditions.checkNotNullFromProvides(RepositoryModule.INSTANCE.providesPrivacyManagementProvider());
  }

  private static final class InstanceHolder {
    private static final RepositoryModule_ProvidesPrivacyManagementProviderFactory INSTANCE = new RepositoryModule_ProvidesPrivacyManagementProviderFactory();
  }
}
