package com.obdaro.android.mln.web.signals;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Subcategory;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

/**
 * A page asking the app to open something outside the page: a web address in the browser.
 * Subclasses open other things (see OpenAudio) and may need the content the page was shown for.
 */
public class OpenSignal {
    private final String url;

    public OpenSignal(String url) {
        this.url = url;
    }

    protected OpenSignal() {
        this(null);
    }

    public String getUrl() {
        return url;
    }

    /**
     * The intent that opens the signal's target, absent when there is nothing to open. The
     * subcategory, article and article list are the content the page shows; null when the page is
     * not an article.
     */
    public Optional<Intent> getIntent(Context context,
                                      Subcategory subcategory,
                                      Article article,
                                      ImmutableList<Article> articles) {
        if (url == null || url.isEmpty()) {
            return Optional.absent();
        }
        return Optional.of(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public void handleIntent(Context context, Intent intent) {
        context.startActivity(intent);
    }
}
