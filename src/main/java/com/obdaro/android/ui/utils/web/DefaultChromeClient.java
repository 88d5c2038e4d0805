package com.obdaro.android.ui.utils.web;

import android.view.View;
import android.webkit.WebChromeClient;

import androidx.annotation.Nullable;

/**
 * Chrome client that hands a page's fullscreen (custom) view, e.g. HTML5 video, to a host that can
 * show it. Without a host the page is told at once that the custom view was hidden.
 */
public class DefaultChromeClient extends WebChromeClient {
    @Nullable
    private final WebChromeDefaultSupportCallback supportCallback;

    public DefaultChromeClient(@Nullable WebChromeDefaultSupportCallback supportCallback) {
        this.supportCallback = supportCallback;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (supportCallback != null) {
            supportCallback.onShowCustomView(view, callback);
        } else {
            callback.onCustomViewHidden();
        }
    }

    @Override
    public void onHideCustomView() {
        if (supportCallback != null) {
            supportCallback.onHideCustomView();
        }
    }

    /**
     * A host that shows a page's custom view over its own content.
     */
    public interface WebChromeDefaultSupportCallback {
        void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);

        void onHideCustomView();
    }
}
