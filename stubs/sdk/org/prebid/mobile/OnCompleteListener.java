// Stand-in for Prebid Mobile 2.x OnCompleteListener (org.prebid:prebid-mobile-sdk, not served).
package org.prebid.mobile;

public interface OnCompleteListener {
    void onComplete(ResultCode resultCode);
}
