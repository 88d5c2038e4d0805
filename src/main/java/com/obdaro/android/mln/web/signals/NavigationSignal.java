package com.obdaro.android.mln.web.signals;

import android.content.Context;
import android.content.Intent;

import com.obdaro.android.ui.navigation.MlnUriIntents;
import com.obdaro.mlndata.content.uri.MlnUri;

/**
 * A page asking the app to show some of its own content, named by an MlnUri.
 */
public class NavigationSignal {
    private final MlnUri uri;

    public NavigationSignal(MlnUri uri) {
        this.uri = uri;
    }

    public MlnUri getUri() {
        return uri;
    }

    /**
     * The screen that shows the uri: an article, a subcategory or a category, else the root.
     */
    public Intent getIntent(Context context) {
        return MlnUriIntents.forUri(context, uri, false);
    }
}
