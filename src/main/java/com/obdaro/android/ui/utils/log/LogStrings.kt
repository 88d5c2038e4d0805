/*
 * Holds log message texts as compile-time constants, grouped by area, for Timber or other
 * format-style calls. Private tag constants are folded into each group's messages by string
 * templates, which is allowed because both sides are const. Entries containing %s or %d expect
 * exactly one format argument of the matching kind.
 */
package com.obdaro.android.ui.utils.log

object LogStrings {

    // App initialization:
    const val SECURITY_PROVIDER_INSTALLED = "Installed Security Provider"
    /**
     * %d needs an integer argument; Java formatting throws IllegalFormatConversionException if it
     * gets a string.
     */
    const val SECURITY_PROVIDER_INSTALLATION_ERROR = "Failed to install Security provider RC=%d"


    // General
    const val LOCATION_UPDATED = "Updating location to %s"
    const val NULL_LOCATION_SKIPPED = "Using default locations because location update was null"
    const val kProxyNotAdded = "Starting network services"
    /**
     * Paired with kProxyNotAdded: use this one when a proxy is set, passing its address for %s.
     */
    const val kProxyAdded = "Starting network services with proxy at address %s"
    const val kTimerTracker = "Time Tracker"
    const val kDarkLogoNotFound = "Dark logo not found, using default"

    // Firebase
    private const val kFirebaseAnalyticsTag = "Firebase Analytics:"
    const val kInitializingFirebaseAnalytics = "$kFirebaseAnalyticsTag Initializing FirebaseAnalytics"
    const val kTrackingCustomAppOpenEvents = "$kFirebaseAnalyticsTag Tracking custom app open events"
    const val kFirebaseAnalyticsNotInitialized = "$kFirebaseAnalyticsTag FirebaseAnalytics is not initialized yet"
    const val kEventTracked = "$kFirebaseAnalyticsTag Event tracked %s"

    // In-App Review
    private const val kInAppReviewTag = "In App Review:"
    const val kAppReviewPreparing = "$kInAppReviewTag Preparing in-app review..."
    const val kAppReviewFlowFinished = "$kInAppReviewTag Requesting in-app review finished"
    const val kAppReviewRequesting = "$kInAppReviewTag Requesting in-app review..."
    const val kAppReviewRequestingSuccess = "$kInAppReviewTag Requesting in-app review success -> %s"
    const val kAppReviewRequestingFailed = "$kInAppReviewTag Requesting in-app review failed with error code: %d"
    const val kAppReviewAborted = "$kInAppReviewTag In-app review aborted"
}
