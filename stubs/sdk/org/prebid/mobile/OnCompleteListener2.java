// Stand-in for Prebid Mobile 2.x OnCompleteListener2 (org.prebid:prebid-mobile-sdk, not served).
package org.prebid.mobile;

import java.util.Map;

public interface OnCompleteListener2 {
    void onComplete(ResultCode resultCode, Map<String, String> unmodifiableMap);
}
