/*
 * One shared default Gson, used by the meter, whose fields carry no Expose marks.
 */
package com.obdaro.paywall.internal;

import com.google.gson.Gson;

public final class Utils {
    private static final Gson GSON = new Gson();

    private Utils() {
    }

    public static Gson gson() {
        return GSON;
    }
}
