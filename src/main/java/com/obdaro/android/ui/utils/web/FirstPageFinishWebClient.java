package com.obdaro.android.ui.utils.web;

import android.webkit.WebView;

/**
 * ExtensibleWebClient that tells its callback when the first page has finished loading; later
 * pages are not reported.
 */
public class FirstPageFinishWebClient extends ExtensibleWebClient {
    private final FirstPageCallback callback;
    private boolean firstPageFinished = false;

    public FirstPageFinishWebClient(FirstPageCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (!firstPageFinished) {
            firstPageFinished = true;
            callback.onPageLoaded(view, url);
        }
    }

    public interface FirstPageCallback {
        void onPageLoaded(WebView webview, String url);
    }
}
