package com.obdaro.paywall;

/**
 * A metered paywall in front of the app's articles, as the session hands it out. A session
 * without one has no paywall configured, and every paywall check is skipped.
 */
public interface Paywall {
}
