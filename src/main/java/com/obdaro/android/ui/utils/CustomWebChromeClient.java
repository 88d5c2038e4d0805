/*
 * Tears down a popup WebView created by CustomWebViewHelper when the page closes its window: the
 * popup leaves the container, is destroyed, and the parent WebView is shown again.
 */
package com.obdaro.android.ui.utils;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class CustomWebChromeClient extends WebChromeClient {

    WebView parentWebView;
    WebView windowWebView;
    ViewGroup container;

    public CustomWebChromeClient(WebView parentWebView, WebView windowWebView, ViewGroup container) {
        this.parentWebView = parentWebView;
        this.windowWebView = windowWebView;
        this.container = container;
    }

    @Override
    public void onCloseWindow(WebView window) {
        super.onCloseWindow(window);
        // After the popup is destroyed and nulled, or if it isn't visible, a later close call does
        // nothing.
        if (!isWebWindowOpened()) return;
        container.removeView(windowWebView);
        parentWebView.setVisibility(View.VISIBLE);
        windowWebView.destroy();
        windowWebView = null;
    }

    private boolean isWebWindowOpened() {
        return windowWebView != null && windowWebView.getVisibility() == View.VISIBLE;
    }
}
