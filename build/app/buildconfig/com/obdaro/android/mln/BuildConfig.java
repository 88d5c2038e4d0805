/*
 * Build constants that the Android build would generate for the com.obdaro.android.mln module.
 * This is a tester (debug) build: TEST_MODE opens the tester login and app switch.
 */
package com.obdaro.android.mln;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final boolean TEST_MODE = true;
  public static final boolean APP_TINT_INVERTED = false;
  public static final boolean HAS_CUSTOM_PUSH_SOUND = false;
  public static final double DEFAULT_LATITUDE = 41.5868;
  public static final double DEFAULT_LONGITUDE = -93.6250;
  /** Host of the content server (app settings, structure and feeds); served by stubs/server. */
  public static final String CONTENT_HOST = "content.farm.test";
}
