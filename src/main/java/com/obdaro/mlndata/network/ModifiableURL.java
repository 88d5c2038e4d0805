package com.obdaro.mlndata.network;

import okhttp3.HttpUrl;

/**
 * A URL whose query values can be filled in, e.g. placeholders such as {@code lat=_LATITUDE_}.
 */
public class ModifiableURL {

    private HttpUrl url;

    private ModifiableURL(HttpUrl url) {
        this.url = url;
    }

    /**
     * Null when the string is not an http(s) URL.
     */
    public static ModifiableURL parse(String url) {
        final HttpUrl parsed = url == null ? null : HttpUrl.parse(url);
        return parsed == null ? null : new ModifiableURL(parsed);
    }

    /**
     * Sets the value of the first query parameter whose value, or else whose name, is match;
     * the URL is unchanged when no parameter matches.
     */
    public void replaceFirstMatchingValue(String match, String value) {
        int index = -1;
        for (int i = 0; i < url.querySize() && index < 0; i++) {
            if (match.equals(url.queryParameterValue(i))) {
                index = i;
            }
        }
        for (int i = 0; i < url.querySize() && index < 0; i++) {
            if (match.equals(url.queryParameterName(i))) {
                index = i;
            }
        }
        if (index < 0) {
            return;
        }
        final HttpUrl.Builder builder = url.newBuilder().query(null);
        for (int i = 0; i < url.querySize(); i++) {
            builder.addQueryParameter(url.queryParameterName(i), i == index ? value : url.queryParameterValue(i));
        }
        url = builder.build();
    }

    @Override
    public String toString() {
        return url.toString();
    }
}
