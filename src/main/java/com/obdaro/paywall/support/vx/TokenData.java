package com.obdaro.paywall.support.vx;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the token exchange; a non-zero code is a failure.
 */
class TokenData {
    @SerializedName("code")
    int code;
    @SerializedName("access_token")
    String accessToken;
}
