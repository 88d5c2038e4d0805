/*
 * Wraps the subclass's RecyclerView in an empty-list container inside a SwipeRefreshLayout. The
 * subclass supplies the layout, sets up the list and must attach its adapter during setup, because
 * only an adapter present then gets the empty watcher. Content can arrive before a view exists, so
 * contentReceived records it, and onViewCreated either shows it or starts the spinner. A pull asks
 * the subcategory for an update. Completion and error callbacks stop the spinner, and an error
 * brings up the panel only when the list holds nothing. The dark or light look last given to
 * setError is reused for the errors this class raises.
 */
package com.obdaro.android.ui.utils.fragments;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obdaro.android.mln.databinding.SwipeRefreshLayoutBinding;
import com.obdaro.android.ui.category.view.fragment.SubcategoryContentBaseFragment;
import com.obdaro.android.ui.error.EmptiableListContainer;
import com.obdaro.mlndata.content.Article;
import com.ixrotor.android.mln.streams.util.EmptyRecyclerViewWatcher;
import com.newssynergy.farm.R;

import java.util.List;

/**
 * Subcategory content shown in a list that the user can pull to refresh. The subclass supplies the
 * list's layout, sets it up and fills it from the subcategory's articles; while the list is empty
 * an error panel takes its place.
 */
public abstract class RefreshableSubcategoryBaseFragment extends SubcategoryContentBaseFragment
        implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Null until the first onCreateView. The completion and error callbacks check it because they
     * can run before any view exists.
     */
    private SwipeRefreshLayoutBinding binding;
    private RecyclerView refreshableView;
    /**
     * Kept so the same observer instance can be unregistered in onDestroyView.
     */
    private EmptyRecyclerViewWatcher emptyWatcher;
    /**
     * Set once the subcategory's content has arrived; a view created later shows it at once.
     */
    private boolean contentReceived = false;
    /**
     * Holds the darkMode last passed to setError. For example, after a subclass calls setError(…,
     * true), later INTERNET, LOADING and CONTENT errors are drawn dark too.
     */
    private boolean darkErrors = false;

    @LayoutRes
    protected abstract int getRefreshableViewLayoutId();

    protected abstract void setupRefreshableView(RecyclerView view);

    protected abstract void updateRefreshableData(List<Article> data);

    protected RecyclerView getRefreshableView() {
        return refreshableView;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = SwipeRefreshLayoutBinding.inflate(inflater, container, false);
        // The layout's root must be a RecyclerView, or the cast throws. It is inflated against the
        // container for its layout params but not attached; setContentView places it.
        refreshableView = (RecyclerView) inflater.inflate(getRefreshableViewLayoutId(), binding.emptyListContainer, false);
        binding.emptyListContainer.setContentView(refreshableView);
        // The list is shown and the error panel hidden until an error finds the list empty.
        binding.emptyListContainer.onEmpty(false);
        binding.refreshLayout.setOnRefreshListener(this);
        // Setup runs before the adapter lookup below, so the adapter has to be set here for the
        // empty watcher to be attached.
        setupRefreshableView(refreshableView);

        final RecyclerView.Adapter<?> adapter = refreshableView.getAdapter();
        if (adapter != null) {
            emptyWatcher = new EmptyRecyclerViewWatcher(adapter, binding.emptyListContainer);
            // Registered as a data observer, the watcher hears every change to the adapter's data
            // and holds the container it reports to.
            adapter.registerAdapterDataObserver(emptyWatcher);
        }
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Content that arrived while there was no view, for example before a view is recreated, is
        // shown at once. Otherwise the first load is taken to be running.
        if (contentReceived) {
            showContent();
        } else {
            // Nothing has arrived yet: the first load is running.
            binding.refreshLayout.setRefreshing(true);
        }
    }

    @Override
    @CallSuper
    public void onDestroyView() {
        super.onDestroyView();
        // The observer is removed from the adapter it was registered on. A null emptyWatcher means
        // the list had no adapter at creation.
        final RecyclerView.Adapter<?> adapter = refreshableView.getAdapter();
        if (adapter != null && emptyWatcher != null) {
            adapter.unregisterAdapterDataObserver(emptyWatcher);
        }
        emptyWatcher = null;
    }

    @Override
    public void onRefresh() {
        // The spinner started by the pull stays on until onContentUpdateComplete or
        // onContentUpdateError turns it off.
        requestSubcategoryUpdate();
    }

    @Override
    public void onContentUpdated() {
        contentReceived = true;
        // With no view yet, only the flag is set, and onViewCreated shows the content later.
        if (getView() != null) {
            showContent();
        }
    }

    @Override
    public void onContentUpdateComplete() {
        super.onContentUpdateComplete();
        // Completion can arrive while there is no view; the refreshing state is then left
        // untouched.
        if (binding != null) {
            binding.refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Keeps what is shown; an empty list shows why nothing came: no network or a failed load.
     */
    @Override
    public void onContentUpdateError() {
        if (binding == null) {
            return;
        }
        binding.refreshLayout.setRefreshing(false);
        final Context context = requireContext();
        final ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network counts as offline and gives
        // INTERNET; otherwise the failure is LOADING.
        final boolean offline = connectivity == null || connectivity.getActiveNetwork() == null;
        // setError only prepares the panel's text and colours; the check below decides whether it
        // appears.
        setError(offline ? EmptiableListContainer.ErrorType.INTERNET : EmptiableListContainer.ErrorType.LOADING, darkErrors);
        final RecyclerView.Adapter<?> adapter = refreshableView.getAdapter();
        // Items already shown stay: with 3 items the error is prepared but the list remains
        // visible. The panel comes up only with 0 items or no adapter.
        if (adapter == null || adapter.getItemCount() == 0) {
            binding.emptyListContainer.onEmpty(true);
        }
    }

    /**
     * Sets what the error panel says when the list is empty, drawn for a dark or a light screen.
     */
    protected void setError(EmptiableListContainer.ErrorType errorType, boolean darkMode) {
        darkErrors = darkMode;
        final Context context = requireContext();
        final int primary = ContextCompat.getColor(context, R.color.colorPrimary);
        final int white = ContextCompat.getColor(context, R.color.white);
        final int dark = ContextCompat.getColor(context, R.color.colorDarkScreenBackground);
        // The first colour is the dark-screen colour in dark mode and white otherwise. The second
        // is white in dark mode and the primary colour otherwise.
        binding.emptyListContainer.setError(errorType, darkMode ? dark : white, darkMode ? white : primary);
    }

    private void showContent() {
        binding.refreshLayout.setRefreshing(false);
        final List<Article> articles = getContentArticles();
        // An empty article list prepares the CONTENT error first, so the panel, if the emptied
        // list brings it up, says there is no content.
        if (articles.isEmpty()) {
            setError(EmptiableListContainer.ErrorType.CONTENT, darkErrors);
        }
        // Even an empty list is passed on, letting the subclass replace whatever items it showed
        // before.
        updateRefreshableData(articles);
    }
}
