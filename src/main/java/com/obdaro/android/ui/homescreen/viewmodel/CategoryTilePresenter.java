/*
 * Presents one category tile in a stream list. A factory builds a presenter for each
 * CategoryTileData item whose wide flag matches the factory's mode. The presenter keeps the item's
 * values from construction and pushes them all into a TileView when attached. The view is held
 * weakly and cleared on detach, so launchNavigation forwards the target URI only while an attached
 * view is still reachable.
 */
package com.obdaro.android.ui.homescreen.viewmodel;

import com.obdaro.android.ui.homescreen.model.CategoryTileData;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.ixrotor.android.mln.streams.adapter.ListPresenter;
import com.ixrotor.android.mln.streams.adapter.StreamAdapter;

import java.lang.ref.WeakReference;

public class CategoryTilePresenter implements ListPresenter<CategoryTilePresenter.TileView> {

    /**
     * Each getter is read once, here, so the presenter keeps the values the item returned at
     * creation.
     */
    public static CategoryTilePresenter fromData(CategoryTileData data) {
        return new CategoryTilePresenter(data.getWidth(),
                data.getTitle(),
                data.getDescription(),
                data.getImageUrl(),
                data.isWide(),
                data.getTargetUri(),
                data.getPosition());
    }

    /**
     * Two factories built with opposite wideMode values split the items between them: true accepts
     * only wide items and false only narrow ones, so each item matches exactly one of the pair.
     */
    public static class Factory implements StreamAdapter.PresenterFactory<CategoryTileData, TileView, CategoryTilePresenter> {
        private final boolean wideMode;

        public Factory(boolean wideMode) {
            this.wideMode = wideMode;
        }

        @Override
        public boolean canCreate(CategoryTileData streamData) {
            return streamData.isWide() == wideMode;
        }

        @Override
        public CategoryTilePresenter createPresenter(CategoryTileData streamData) {
            return fromData(streamData);
        }
    }

    public interface TileView {
        void setWidth(int width);

        void setTitle(String title);

        void setDescription(String description);

        void setImage(String imageUrl);

        void setWide(boolean wide);

        void setPosition(int position);

        void navigateToCategory(MlnUri targetUri);
    }

    /**
     * Starting with an empty reference makes launchNavigation a no-op before the first attach. A
     * weak reference alone does not keep the view from being garbage collected.
     */
    private WeakReference<TileView> viewRef = new WeakReference<TileView>(null);
    private final int width;
    private final String title;
    private final String description;
    private final String imageUrl;
    private final MlnUri targetUri;
    private final boolean wide;
    private final int position;

    public CategoryTilePresenter(
            int width,
            String title,
            String description,
            String imageUrl,
            boolean wide,
            MlnUri targetUri,
            int position) {
        this.width = width;
        this.title = title;
        this.description = description;
        this.imageUrl = imageUrl;
        this.wide = wide;
        this.targetUri = targetUri;
        this.position = position;
    }

    /**
     * Does nothing when no view is attached or the view has been collected.
     */
    public void launchNavigation() {
        TileView view = viewRef.get();
        if (view != null) {
            view.navigateToCategory(targetUri);
        }
    }

    @Override
    public void attachView(TileView view) {
        // The view must not be null, because the setters below are called on it directly; any
        // earlier view is dropped without being told.
        viewRef = new WeakReference<TileView>(view);
        view.setWidth(width);
        view.setTitle(title);
        view.setDescription(description);
        view.setImage(imageUrl);
        view.setWide(wide);
        view.setPosition(position);
    }

    @Override
    public void detach() {
        // An empty reference is used instead of null, so launchNavigation can call get() without a
        // null check.
        viewRef = new WeakReference<TileView>(null);
    }

    @Override
    public Class<TileView> getViewType() {
        return TileView.class;
    }

}
