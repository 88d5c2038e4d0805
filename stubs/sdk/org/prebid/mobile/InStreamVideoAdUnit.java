// Stand-in for Prebid Mobile 2.x InStreamVideoAdUnit (org.prebid:prebid-mobile-sdk, not served): every
// demand fetch answers with no bids and no keywords.
package org.prebid.mobile;

public class InStreamVideoAdUnit {
    private String pbAdSlot;

    public InStreamVideoAdUnit(String configId, int width, int height) {}

    public void setVideoParameters(VideoParameters parameters) {}

    public String getPbAdSlot() { return pbAdSlot; }

    public void fetchDemand(OnCompleteListener2 listener) {
        listener.onComplete(ResultCode.NO_BIDS, null);
    }
}
