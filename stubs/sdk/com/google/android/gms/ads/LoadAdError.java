// Stand-in for Google Mobile Ads LoadAdError (play-services-ads API, not served).
package com.google.android.gms.ads;

public class LoadAdError {
    /** The SDK's code for a request that got no ad. */
    static final int ERROR_CODE_NO_FILL = 3;

    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /** The failure every request of this stand-in ends with. */
    public static LoadAdError noFill() { return new LoadAdError(ERROR_CODE_NO_FILL, "No fill"); }

    public int getCode() { return code; }

    public String getMessage() { return message; }

    @Override
    public String toString() { return "LoadAdError(code=" + code + ", message=" + message + ")"; }
}
