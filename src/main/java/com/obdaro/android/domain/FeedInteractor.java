/*
 * Loads articles for a feed path through ContentRetriever and reports them to a Receiver on the
 * main thread. Impl keeps one content subscription. getContent unsubscribes the previous one
 * before starting, and cancel unsubscribes without clearing the field. Any failure is logged and
 * reported as onNoContent, while a successful but empty list still goes to onContentRetrieved.
 */
package com.obdaro.android.domain;

import com.obdaro.android.tools.rx.KeyedSingleSubscriber;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.FeedPathProvider;

import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public interface FeedInteractor {

    interface Receiver {
        void onContentRetrieved(final List<Article> content);
        void onNoContent();
    }

    void getContent(final FeedPathProvider pathProvider, final Receiver receiver);

    void cancel();

    class Impl implements FeedInteractor, KeyedSingleSubscriber.Receiver<Receiver, List<Article>> {

        private final ContentRetriever retriever;

        private Subscription contentSub;

        public Impl(ContentRetriever retriever) {
            this.retriever = retriever;
        }

        @Override
        public void getContent(FeedPathProvider pathProvider, Receiver receiver) {
            if(contentSub != null) {
                contentSub.unsubscribe();
            }
            // Articles are collected into one list before switching threads, so the receiver gets
            // the complete feed in a single callback.
            contentSub = retriever.getContent(pathProvider)
                    .toList()
                    .observeOn(AndroidSchedulers.mainThread())
                    .toSingle()
                    .subscribe(KeyedSingleSubscriber.create(this, receiver));
        }

        @Override
        public void cancel() {
            if (contentSub != null) {
                contentSub.unsubscribe();
            }
        }

        @Override
        public void onSuccess(Receiver receiver, List<Article> articles) {
            // An empty list is passed on as it is; only errors map to onNoContent.
            receiver.onContentRetrieved(articles);
        }

        @Override
        public void onError(Receiver receiver, Throwable error) {
            Timber.w(error, "Failed when attempting to retrieve content");
            receiver.onNoContent();
        }
    }
}
