// Stand-in for Prebid Mobile 2.x ResultCode (org.prebid:prebid-mobile-sdk, not served).
package org.prebid.mobile;

public enum ResultCode { SUCCESS, NO_BIDS }
