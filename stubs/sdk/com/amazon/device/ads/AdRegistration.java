// Stand-in for Amazon APS/DTB AdRegistration (com.amazon.android:aps-sdk, not served): registration
// and settings are accepted and change nothing, since every bid answers "no fill".
package com.amazon.device.ads;

import android.content.Context;

public final class AdRegistration {
    private static AdRegistration instance;

    private AdRegistration() {}

    public static synchronized AdRegistration getInstance(String appKey, Context context) {
        if (instance == null) instance = new AdRegistration();
        return instance;
    }

    public static void enableLogging(boolean enable) {}

    public static void enableTesting(boolean enable) {}

    public static void useGeoLocation(boolean enable) {}

    public static void setMRAIDPolicy(MRAIDPolicy policy) {}

    public static void setMRAIDSupportedVersions(String[] versions) {}
}
