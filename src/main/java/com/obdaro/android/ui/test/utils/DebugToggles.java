package com.obdaro.android.ui.test.utils;

/**
 * All flags are compile-time constants, so code guarded by a false flag is dropped from the build.
 */
public interface DebugToggles {
    /*
      Manually flags the boolean values for enabling or disabling
      Debugging flags for the app
     */

    boolean DEBUG_AD_METRICS = false;
    boolean DEBUG_VIDEO = false;
    boolean DEBUG_METRICS = false;
    boolean DEBUG_ADS = false;
    boolean DEBUG_ADAGOGO = false;
    boolean WEATHER = false;
    boolean DEBUG_OVERRIDE = false;
    boolean FRONT_PAGE = false;
    boolean EXPIRATION = false;
    boolean UPDATE_CHECK = false;
    boolean CATEGORY_SELECTORS = false;
}
