// Stand-in for Prebid Mobile 2.x PrebidMobile (org.prebid:prebid-mobile-sdk, not served): server
// settings are accepted and change nothing, since every fetch answers with no bids.
package org.prebid.mobile;

public final class PrebidMobile {
    private PrebidMobile() {}

    public static void setPrebidServerAccountId(String id) {}

    public static void setPrebidServerHost(Host serverHost) {}
}
