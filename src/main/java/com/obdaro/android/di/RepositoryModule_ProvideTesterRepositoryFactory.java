/*
 * Lets Dagger obtain a TesterRepository from RepositoryModule's INSTANCE. The single factory
 * returned by create() passes each get() to provideTesterRepository.
 */
package com.obdaro.android.di;

import com.obdaro.android.data.tester.TesterRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class RepositoryModule_ProvideTesterRepositoryFactory implements Factory<TesterRepository> {
  @Override
  public TesterRepository get() {
    return provideTesterRepository();
  }

  public static RepositoryModule_ProvideTesterRepositoryFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static TesterRepository provideTesterRepository() {
    // checkNotNullFromProvides throws if the module method returns null, so get() never yields
    // null.
    return Preconditions.checkNotNullFromProvides(RepositoryModule.INSTANCE.provideTesterRepository());
  }

  private static final class InstanceHolder {
    /**
     * The nested holder class defers creating the shared factory until create() first touches it.
     */
    private static final RepositoryModule_ProvideTesterRepositoryFactory INSTANCE = new RepositoryModule_ProvideTesterRepositoryFactory();
  }
}
