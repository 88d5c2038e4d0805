/*
 * Holds one app entry as Gson reads it: its id, its name and its icon URL, the last one under the
 * JSON key icon_url.
 */
package com.obdaro.mlndata.applist.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One app a tester account may open.
 */
public class AppDescription {
    @Expose private String id;
    @Expose private String name;
    @Expose @SerializedName("icon_url") private String iconUrl;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return iconUrl;
    }
}
