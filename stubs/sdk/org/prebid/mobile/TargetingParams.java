// Stand-in for Prebid Mobile 2.x TargetingParams (org.prebid:prebid-mobile-sdk, not served): app
// targeting is accepted and changes nothing, since every fetch answers with no bids.
package org.prebid.mobile;

public final class TargetingParams {
    private TargetingParams() {}

    public static void setBundleName(String name) {}

    public static void setStoreUrl(String url) {}
}
