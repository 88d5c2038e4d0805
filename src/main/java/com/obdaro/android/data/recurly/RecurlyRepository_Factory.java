/*
 * Supplies RecurlyRepository to Dagger. One shared factory is reached through create(), and each
 * get() builds a brand-new repository through newInstance(); the factory itself keeps no state.
 */
package com.obdaro.android.data.recurly;

import dagger.internal.Factory;

public final class RecurlyRepository_Factory implements Factory<RecurlyRepository> {
  @Override
  public RecurlyRepository get() {
    return newInstance();
  }

  public static RecurlyRepository_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static RecurlyRepository newInstance() {
    return new RecurlyRepository();
  }

  private static final class InstanceHolder {
    private static final RecurlyRepository_Factory INSTANCE = new RecurlyRepository_Factory();
  }
}
