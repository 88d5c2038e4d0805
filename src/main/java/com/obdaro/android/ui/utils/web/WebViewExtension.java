/*
 * Hook that lets a web client extension claim a URL load or pass it on.
 */
package com.obdaro.android.ui.utils.web;

import android.webkit.WebView;

public interface WebViewExtension
{
    enum ProcessingStatus {
        HANDLED,
        CONTINUE
    }
    ProcessingStatus processUrlLoad(WebView view, String urlString);
}
