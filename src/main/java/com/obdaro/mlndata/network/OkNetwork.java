package com.obdaro.mlndata.network;

import java.io.IOException;
import java.io.Reader;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import rx.Emitter;
import rx.Observable;

/**
 * GET requests over the app's OkHttpClient as cold observables.
 */
public class OkNetwork {

    /**
     * The body as text; the response is closed.
     */
    public static final Observable.Transformer<Response, String> AS_STRING = responses -> responses.map(response -> {
        try (Response closing = response) {
            return closing.body().string();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    });

    /**
     * The body as a reader; whoever reads it closes it.
     */
    public static final Observable.Transformer<Response, Reader> AS_READER = responses -> responses.map(response -> response.body().charStream());

    private final OkHttpClient client;

    public OkNetwork(OkHttpClient client) {
        this.client = client;
    }

    /**
     * Emits the response of a GET to url once subscribed. A status other than 2xx is an
     * IOException (the response is closed); unsubscribing cancels the call.
     */
    public Observable<Response> getUrl(String url) {
        return Observable.create(emitter -> {
            final Call call = client.newCall(new Request.Builder().url(url).build());
            emitter.setCancellation(call::cancel);
            try {
                final Response response = call.execute();
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("HTTP " + response.code() + " for " + url);
                }
                emitter.onNext(response);
                emitter.onCompleted();
            } catch (IOException e) {
                emitter.onError(e);
            }
        }, Emitter.BackpressureMode.BUFFER);
    }
}
