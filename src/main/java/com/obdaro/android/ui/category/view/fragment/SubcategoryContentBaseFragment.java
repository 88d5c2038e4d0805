/*
 * Resolves the fragment's subcategory from the content retriever and keeps a sorted list of its
 * articles current through a single RxJava subscription. onCreate starts an initial load, and
 * subclasses call requestSubcategoryUpdate to refresh. Each emitted list replaces the stored
 * articles on the main thread before onContentUpdated runs. Completion re-runs the base class's
 * last-access bookkeeping, errors go to onContentUpdateError, and onDestroy cancels the
 * subscription.
 */
package com.obdaro.android.ui.category.view.fragment;

import android.os.Bundle;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;

import com.obdaro.android.ui.application.AppStateManager;
import com.obdaro.android.ui.utils.articles.FeedPathProviders;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.FeedPathProvider;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.util.Articles;
import com.obdaro.mlndata.content.util.ContentUtils;
import com.obdaro.mlndata.content.warden.ContentWarden;
import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

import org.threeten.bp.ZonedDateTime;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

/*
    Subscribes to updates from the content retriever with a path endpoint and updates articles
 */
public abstract class SubcategoryContentBaseFragment extends SubcategoryBaseFragment {
    /**
     * Resolved once in onCreate from the stored ids; both stay null if no subcategory matches.
     */
    private Category category;
    private Subcategory subcategory;

    protected Category getCategory() {
        return category;
    }
    protected Subcategory getSubcategory() {
        return subcategory;
    }

    /**
     * Starts empty and is replaced as a whole with an immutable copy each time a list is emitted.
     */
    private List<Article> contentArticles = Collections.emptyList();

    /**
     * Returns a separate immutable copy of the current list.
     */
    protected List<Article> getContentArticles() {
        return ImmutableList.copyOf(contentArticles);
    }

    private Subscription updateSubscription = null;

    protected abstract String getLoggingTag();

    @CallSuper
    public void onCreate(@Nullable final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        final ContentRetriever retriever = AppStateManager.INSTANCE.getAppData().component2();

        // Searches all categories for the subcategory with the stored ids; the category is taken
        // from that subcategory's parent rather than looked up separately.
        if (subcategory == null || category == null) {
            Optional<Subcategory> subcategoryOptional = FluentIterable
                .from(retriever.getCategories())
                .transformAndConcat(ContentUtils.getSubcategoryItr(getCategoryId(), getSubcategoryId()))
                .first()
            ;
            if (subcategoryOptional.isPresent()) {
                subcategory = subcategoryOptional.get();
                category = subcategory.getParent();
            }
        }

        // When no subcategory is found nothing is requested and the article list stays empty.
        if (subcategory != null) {
            Timber.i("Requesting Articles with subcategory = %s", subcategory);
            final Observable<Article> updateObservable = retriever.getContent(
                FeedPathProviders.augment(subcategory)
            );
            final ZonedDateTime now = ZonedDateTime.now();
            // If the feed emits nothing, the current articles are used instead. The result is
            // filtered with the display-ending filter for the creation moment and sorted by the
            // articles' natural order into a single list.
            subscribeUpdates(
                updateObservable
                    .switchIfEmpty(Observable.from(contentArticles))
                    .filter(Articles.filterDisplayEndingBefore(now))
                    .toSortedList()
            );
        }
    }

    @Override
    @CallSuper
    public void onDestroy() {
        super.onDestroy();
        if (updateSubscription != null) {
            updateSubscription.unsubscribe();
            updateSubscription = null;
        }
    }

    @CallSuper
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    protected void requestSubcategoryUpdate() {
        final ContentRetriever retriever = AppStateManager.INSTANCE.getAppData().component2();
        final FeedPathProvider feedPathProvider = FeedPathProviders.augment(subcategory);
        final ZonedDateTime now = ZonedDateTime.now();
            final Observable<Article> updateObservable;
            // With no articles yet, the content is fetched with the SOURCE_ONLY cache policy;
            // otherwise only content newer than the current list is requested.
            if(contentArticles.isEmpty() ){
                updateObservable = retriever.getContent(  feedPathProvider,ContentWarden.CachePolicy.SOURCE_ONLY );
            }else{
                updateObservable = retriever.getContentIfNewer(feedPathProvider,contentArticles);
            }
            // Unlike the initial load, an empty result list is dropped, so onNext does not run and
            // the existing articles stay; onCompleted still runs.
            subscribeUpdates(
                updateObservable
                    .switchIfEmpty(Observable.from(contentArticles))
                    .filter(Articles.filterDisplayEndingBefore(now))
                    .toSortedList()
                    .filter(l -> !l.isEmpty())
            );

    }

    private void subscribeUpdates(Observable<List<Article>> articlesObservable) {
        // Cancelling the previous subscription leaves a single update writing to contentArticles.
        // Results are delivered on the main thread, so onContentUpdated runs there.
        if (updateSubscription != null)
            updateSubscription.unsubscribe();
        updateSubscription = articlesObservable
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new ContentSubscriber());
    }

    abstract public void onContentUpdated();
    abstract public void onContentUpdateError();

    /**
     * After each completed update the base class's last-access record is refreshed, but only while
     * the fragment is between onResume and onPause.
     */
    public void onContentUpdateComplete() {
        if (isVisibleToUser()) {
            contentBecomesVisible();
        }
    }



    /**
     * Gets at most one list per subscription because toSortedList emits once. Under the Rx
     * contract, onCompleted is not called after onError.
     */
    private class ContentSubscriber implements Observer<List<Article>> {
        public void onCompleted() {
            Timber.i("Content update complete");
            onContentUpdateComplete();
        }

        public void onError(Throwable e) {
            Timber.e(e, "Failed to update content");
            onContentUpdateError();
        }

        public void onNext(List<Article> articleData) {
            Timber.i("New Content found with %s articles", articleData.size());
            // The copy is stored before onContentUpdated, so subclasses that read
            // getContentArticles there see the new list.
            contentArticles = ImmutableList.copyOf(articleData);
            onContentUpdated();
        }
    }


}
