// Stand-in for Prebid Mobile 2.x BannerAdUnit (org.prebid:prebid-mobile-sdk, not served).
package org.prebid.mobile;

public class BannerAdUnit extends BannerBaseAdUnit {
    public BannerAdUnit(String configId, int width, int height) {}

    public void addAdditionalSize(int width, int height) {}

    public void setBannerParameters(BannerParameters parameters) {}
}
