/*
 * Supplies TrackEventUseCase objects, which take no dependencies, so one shared factory instance
 * serves every caller of create.
 */
package com.obdaro.android.domain.analytics;

import dagger.internal.Factory;

public final class TrackEventUseCase_Factory implements Factory<TrackEventUseCase> {
  @Override
  public TrackEventUseCase get() {
    return newInstance();
  }

  public static TrackEventUseCase_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static TrackEventUseCase newInstance() {
    return new TrackEventUseCase();
  }

  /**
   * The holder class delays building the shared factory until create first touches it, and JVM
   * class initialization runs that setup only once, even when threads call create at the same
   * time.
   */
  private static final class InstanceHolder {
    static final TrackEventUseCase_Factory INSTANCE = new TrackEventUseCase_Factory();
  }
}
