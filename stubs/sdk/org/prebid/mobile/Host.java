// Stand-in for Prebid Mobile 2.x Host (org.prebid:prebid-mobile-sdk, not served): a Prebid server.
package org.prebid.mobile;

public final class Host {
    public static final Host RUBICON = new Host();
    public static final Host APPNEXUS = new Host();
    public static final Host CUSTOM = new Host();

    private String hostUrl;

    private Host() {}

    public void setHostUrl(String url) { hostUrl = url; }
}
