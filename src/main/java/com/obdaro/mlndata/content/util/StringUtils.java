package com.obdaro.mlndata.content.util;

/**
 * Reads the string values of settings.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * True for an integer other than 0 ("1", "2"); false for "0", null and anything not an
     * integer.
     */
    public static boolean testIntegerTruth(String value) {
        if (value == null) {
            return false;
        }
        try {
            return Integer.parseInt(value.trim()) != 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The integer in value, or defaultValue when value is null or not an integer.
     */
    public static int parseIntFromSettingString(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
