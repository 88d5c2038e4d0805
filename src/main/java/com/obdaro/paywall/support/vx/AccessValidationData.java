package com.obdaro.paywall.support.vx;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the access check for one resource.
 */
class AccessValidationData {
    static class AccessData {
        @SerializedName("granted")
        boolean granted;
        @SerializedName("user")
        User.UserData userData;
    }

    @SerializedName("access")
    AccessData accessData;
}
