/*
 * Builds the Intent that opens one media item of an article and wraps it in a Guava Optional.
 * getInteractionIntent checks the arguments and the index, then hands off to createIntent.
 * createIntent picks the screen from the media type and the image count: the gallery for several
 * images, the image viewer for a single image, and the fullscreen player for video. An invalid
 * index or any other media type gives an absent Optional instead of an Intent.
 */
package com.obdaro.android.ui.article.utils;

import android.content.Context;
import android.content.Intent;

import com.obdaro.android.ui.gallery.views.GalleryActivity;
import com.obdaro.android.ui.gallery.views.ImageViewerActivity;
import com.obdaro.android.ui.video.activity.FullscreenVideoViewerActivity;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.impl.MediaEntry;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.obdaro.mlndata.content.uri.MlnNavUri;
import com.obdaro.mlndata.content.util.Articles;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

public class ArticleIntentFactory {

    /**
     * Context, article and type must be non-null, or checkNotNull throws NullPointerException. A
     * usable index is 0 to size-1 of the article's media of that type; anything else gives absent.
     */
    public static Optional<Intent> getInteractionIntent(Context context,
                                                        Category category,
                                                        Subcategory subcategory,
                                                        Article article,
                                                        MediaItem.MediaType type,
                                                        int index) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(article);
        Preconditions.checkNotNull(type);
        // A negative index is rejected here, before the media list is read.
        if (index < 0) {
            return Optional.absent();
        }

        final Iterable<MediaItem> items = article.getMedia(type);
        // Example: with three videos, index 3 fails because 3 >= 3 and gives absent, while index 2
        // goes on to createIntent.
        if (Iterables.isEmpty(items) || index >= Iterables.size(items)) {
            return Optional.absent();
        } else {
            final Intent ni = createIntent(context, category, subcategory, article, type, index);
            // createIntent returns null for a media type other than IMAGE or VIDEO, and
            // fromNullable turns that into absent.
            return Optional.fromNullable(ni);
        }
    }

    /**
     * Builds the intent for an index already checked by the caller, and uses category and
     * subcategory only for their ids in the navigation uri.
     */
    private static Intent createIntent(Context context,
                                       Category category,
                                       Subcategory subcategory,
                                       Article article,
                                       MediaItem.MediaType type,
                                       int index) {

        Intent result = null;

        // The uri (category id, subcategory id, article guid) is what every target screen receives
        // to locate the article.
        final MlnNavUri uri = new MlnNavUri(
                category.getId(),
                subcategory.getId(),
                article.getGuid()
        );

        if (MediaItem.MediaType.IMAGE.equals(type)) {
            final ImmutableList<MediaItem> imageList
                    = ImmutableList.copyOf(article.getMedia(MediaItem.MediaType.IMAGE));

            // The entry at index is only read in the single-image branch, where index can only be
            // 0.
            final MediaEntry media = imageList.get(index).getEntry();
            // With more than one image the gallery gets just the uri and not the index. A lone
            // image goes to the viewer with its url, share data, title, description and author.
            if (imageList.size() > 1) {
                result = GalleryActivity.newIntent(context, uri, false);
            } else {
                final ImageViewerActivity.ImageData imageData =
                        new ImageViewerActivity.ImageData(
                                media.getUrl(),
                                Articles.getShareData(article),
                                article.getTitle(),
                                media.getDescription(),
                                article.getAuthor()
                        );
                result = ImageViewerActivity.newIntentWithTransition(context, uri, imageData);
            }
        } else if (MediaItem.MediaType.VIDEO.equals(type)) {
            result = FullscreenVideoViewerActivity.newIntent(context, uri);
        }
        return result;
    }
}
