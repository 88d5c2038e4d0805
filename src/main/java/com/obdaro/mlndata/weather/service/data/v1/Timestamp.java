package com.obdaro.mlndata.weather.service.data.v1;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A moment with the offset of the place it belongs to.
 */
public class Timestamp {
    /**
     * Epoch milliseconds.
     */
    @Expose private long epoch;
    /**
     * Seconds east of UTC at the location.
     */
    @Expose @SerializedName("timezone_offset") private int timezoneOffset;

    public long getEpoch() {
        return epoch;
    }

    public int getTimezoneOffset() {
        return timezoneOffset;
    }
}
