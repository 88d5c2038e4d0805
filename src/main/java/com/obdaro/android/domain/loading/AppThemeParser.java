/*
 * Chooses the tint color and inversion flag for an AppThemeTinter, letting test builds take them
 * from a setting. The override arguments matter only when BuildConfig.TEST_MODE is set and the
 * IN_APP_UI_TINT_COLOR setting holds JSON that parses to ThemeData. In that case the JSON values
 * fill whichever overrides are null. In every other case the defaults are returned.
 */
package com.obdaro.android.domain.loading;

import android.graphics.Color;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.tools.data.DataUtils;
import com.obdaro.android.ui.components.utils.AppThemeTinter;
import com.obdaro.mlndata.content.SettingRetriever;
import com.google.common.base.Strings;
import com.google.gson.annotations.Expose;

public class AppThemeParser {
    public static AppThemeTinter fromSettings(SettingRetriever settings, int defaultColor, String overrideColor, boolean defaultInverted, Boolean overrideInverted) {
        AppThemeTinter testTint = null;
        // Test builds may take the tint from a JSON setting instead of the defaults.
        if (BuildConfig.TEST_MODE) {
            String testerTint = settings.getSettingForKey("IN_APP_UI_TINT_COLOR").orNull();
            if (!Strings.isNullOrEmpty(testerTint)) {
                ThemeData themeData = DataUtils.gson().fromJson(testerTint, ThemeData.class);
                if (themeData != null) {
                    if (overrideInverted == null) {
                        overrideInverted = themeData.inverted;
                    }
                    if (overrideColor == null) {
                        overrideColor = themeData.color;
                    }
                    // An explicit override wins over the JSON value. For example, overrideColor
                    // "#FF0000" with JSON color "#00FF00" gives red, while a null overrideInverted
                    // takes the JSON inverted flag.
                    testTint = new AppThemeTinter(Color.parseColor(overrideColor), overrideInverted);
                }
            }
        }
        return testTint != null ? testTint : new AppThemeTinter(defaultColor, defaultInverted);
    }


    private static class ThemeData {
        @Expose
        String color;
        @Expose
        boolean inverted;
    }

}
