/*
 * Holds the app and device details sent with each push registration; under the Gson of OkUtil,
 * which skips fields without Expose, all four fields are written, device under its own name.
 */
package com.obdaro.mlndata.push.data.v2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Version and platform of the app and device, sent with each registration.
 */
public class AppVpd {
    /**
     * Final fields, so a value is fixed once built.
     */
    @Expose @SerializedName("app_version") public final String appVersion;
    @Expose public final String device;
    @Expose @SerializedName("os_api_level") public final String osApiLevel;
    @Expose @SerializedName("os_version") public final String osVersion;

    public AppVpd(String appVersion, String device, String osApiLevel, String osVersion) {
        this.appVersion = appVersion;
        this.device = device;
        this.osApiLevel = osApiLevel;
        this.osVersion = osVersion;
    }
}
