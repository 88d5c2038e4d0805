/*
 * Turns the load of an ArticleTemplate into a stream of LoadingResults for the loading screen.
 * loadArticle notes the start time and asks ArticleTemplate.createInstance for the template
 * observable. Each template is then mapped through this class into a LoadingResult whose applier
 * passes it to AppLoadingActivity.primeArticleTemplate. A MalformedURLException thrown while the
 * observable is built becomes an error observable rather than escaping.
 */
package com.obdaro.android.domain.loading;

import com.obdaro.android.ui.article.utils.ArticleTemplate;
import com.obdaro.android.ui.utils.ElapsedTime;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.network.OkNetwork;

import java.net.MalformedURLException;

import rx.Observable;
import rx.functions.Func1;

public class ArticleTemplateLoader implements Func1<ArticleTemplate, LoadingResult> {
    public static final String TAG = "ArticleTemplateLoader";

    private final long startMs;

    public static Observable<LoadingResult> loadArticle(OkNetwork okNetwork, SettingRetriever mbSettings, final ContentRetriever payloadFetcher) {
        Observable<LoadingResult> articleObservable;
        // The clock is read when loadArticle is called, not on subscription, so the reported time
        // also covers any wait before the stream is subscribed.
        long startMs = ElapsedTime.INSTANCE.getTime();
        try {
            articleObservable = ArticleTemplate.createInstance(okNetwork, mbSettings, payloadFetcher)
                    .map(new ArticleTemplateLoader(startMs));
        } catch (MalformedURLException e) {
            articleObservable = Observable.error(e);
        }

        return articleObservable;
    }

    private ArticleTemplateLoader(long startMs) {
        this.startMs = startMs;
    }

    @Override
    public LoadingResult call(ArticleTemplate articleTemplate) {
        // The applier only stores the template; it reaches the activity later, when applyResult is
        // called with that activity.
        return new LoadingResult(TAG, startMs, (activity) -> {
            activity.primeArticleTemplate(articleTemplate);
        });
    }
}
