package com.obdaro.mlndata.content.util;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * App settings served with the app's structure (see SettingRetriever). Keys are the server's
 * names, e.g. "FEATURE_PAGE_DOMAIN".
 */
public final class AppSettings {

    private AppSettings() {
    }

    /**
     * Marks a String that is an app setting key.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef
    public @interface Key {
    }
}
