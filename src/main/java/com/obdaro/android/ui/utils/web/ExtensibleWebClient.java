package com.obdaro.android.ui.utils.web;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

/**
 * WebViewClient whose URL loads go through its extensions, in the order they were added; the
 * first extension that handles a URL keeps the WebView from loading it.
 */
public class ExtensibleWebClient extends WebViewClient {
    private final List<WebViewExtension> extensions = new ArrayList<>();

    public void addExtension(WebViewExtension extension) {
        extensions.add(extension);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        final String url = request.getUrl().toString();
        for (WebViewExtension extension : extensions) {
            if (extension.processUrlLoad(view, url) == WebViewExtension.ProcessingStatus.HANDLED) {
                return true;
            }
        }
        return false;
    }
}
