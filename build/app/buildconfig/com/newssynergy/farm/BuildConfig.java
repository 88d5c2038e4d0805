/*
 * Build constants that the Android build would generate for the application package.
 */
package com.newssynergy.farm;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "com.newssynergy.farm";
  public static final int VERSION_CODE = 1054;
  public static final String VERSION_NAME = "5.12.19";
}
