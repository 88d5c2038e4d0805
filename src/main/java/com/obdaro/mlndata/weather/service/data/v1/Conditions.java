package com.obdaro.mlndata.weather.service.data.v1;

import com.google.gson.annotations.Expose;

/**
 * Sky conditions: a label such as "Partly Cloudy" and its icon.
 */
public class Conditions {
    @Expose private String label;
    @Expose private Icon icon;

    public String getLabel() {
        return label;
    }

    public Icon getIcon() {
        return icon;
    }

    public static class Icon {
        @Expose private String url;

        public String getUrl() {
            return url;
        }
    }
}
