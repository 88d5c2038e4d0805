// Stand-in for Prebid Mobile 2.x BannerParameters (org.prebid:prebid-mobile-sdk, not served).
package org.prebid.mobile;

import java.util.List;

public class BannerParameters {
    private List<Signals.Api> api;

    public List<Signals.Api> getApi() { return api; }

    public void setApi(List<Signals.Api> api) { this.api = api; }
}
