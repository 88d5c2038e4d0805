// Stand-in for Amazon APS/DTB AdError (com.amazon.android:aps-sdk, not served).
package com.amazon.device.ads;

/**
 * Its ErrorCode holds only NO_FILL, unlike the SDK's.
 */
public class AdError {
    public enum ErrorCode { NO_FILL }

    private final ErrorCode code;
    private final String message;

    public AdError(ErrorCode code, String message) {
        this.code = code;
        this.message = message;
    }

    public ErrorCode getCode() { return code; }

    public String getMessage() { return message; }
}
