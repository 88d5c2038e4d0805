/*
 * Builds javascript: URLs; for example, ("f", "1") gives javascript:(function() {f(1);})().
 */
package com.obdaro.android.data.webservice.utils;

public class WebUtils {
    public static String buildJsCall(final String function, final String param) {
        return "javascript:(function() {" + function + "(" + param + ");})()";
    }
}
