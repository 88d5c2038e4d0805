// Stand-in for Prebid Mobile 2.x BannerBaseAdUnit (org.prebid:prebid-mobile-sdk, not served): every
// demand fetch answers with no bids.
package org.prebid.mobile;

public abstract class BannerBaseAdUnit {
    public void fetchDemand(Object adObject, OnCompleteListener listener) {
        listener.onComplete(ResultCode.NO_BIDS);
    }
}
