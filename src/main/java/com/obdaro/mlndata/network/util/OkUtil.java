package com.obdaro.mlndata.network.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import okhttp3.Response;
import rx.Observable;
import rx.functions.Func1;

/**
 * JSON reading for the data library: models mark their fields with {@code @Expose}.
 */
public final class OkUtil {

    private static final Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    private OkUtil() {
    }

    public static Gson gson() {
        return GSON;
    }

    public static <T> Observable.Transformer<Response, T> responseAsType(Class<T> type) {
        return responseAsType(GSON, type);
    }

    /**
     * Parses each response body as type and closes the response; an empty body is an error.
     */
    public static <T> Observable.Transformer<Response, T> responseAsType(final Gson gson, final Class<T> type) {
        return responses -> responses.map(response -> {
            try (Response closing = response) {
                final T parsed = gson.fromJson(closing.body().charStream(), type);
                if (parsed == null) {
                    throw new JsonParseException("Empty response from " + closing.request().url());
                }
                return parsed;
            }
        });
    }

    /**
     * A mapper parsing a setting's JSON string as type.
     */
    public static <T> Func1<String, T> mapJsonFromString(final Class<T> type) {
        return json -> GSON.fromJson(json, type);
    }
}
