/*
 * Gathers alert articles for a push subcategory. getAlertTarget resolves the uri to a subcategory.
 * getAlerts adds the feeds of push-enabled weather subscriptions to that subcategory's paths and
 * fetches them all in one request, using the cache policy fixed at construction. It keeps only
 * articles published after the last access whose end has not passed, sorted by the articles' own
 * ordering before being wrapped in ContentAlert.
 */
package com.obdaro.mlndata.alerts;

import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.PushManager;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.impl.FeedPathContainer;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.obdaro.mlndata.content.uri.MlnUris;
import com.obdaro.mlndata.content.warden.ContentWarden;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import org.threeten.bp.ZonedDateTime;

import rx.Observable;

/**
 * The alerts of a push subcategory: its articles together with those of the weather locations
 * that push, newest first.
 */
public class ContentAlertService {

    private final ContentRetriever content;
    private final PushManager pushManager;
    private final ContentWarden.CachePolicy cachePolicy;

    /**
     * @param cached whether feeds read before are answered from memory rather than read again
     */
    public ContentAlertService(ContentRetriever content, PushManager pushManager, boolean cached) {
        this.content = content;
        this.pushManager = pushManager;
        this.cachePolicy = cached ? ContentWarden.CachePolicy.CACHE_FIRST : ContentWarden.CachePolicy.SOURCE_ONLY;
    }

    /**
     * The first subcategory the uri names.
     */
    public Optional<Subcategory> getAlertTarget(MlnUri uri) {
        return Optional.fromNullable(Iterables.getFirst(MlnUris.getSubcategory(content, uri), null));
    }

    /**
     * Alerts published after lastAccessed (epoch ms) whose display has not ended at now.
     */
    public Observable<ContentAlert> getAlerts(MlnUri uri, final ZonedDateTime now, final long lastAccessed) {
        final Optional<Subcategory> target = getAlertTarget(uri);
        // An unknown uri gives no alerts and makes no request.
        if (!target.isPresent()) {
            return Observable.empty();
        }
        final ImmutableList.Builder<String> paths = ImmutableList.builder();
        paths.addAll(target.get().getPaths());
        // A subscription with push disabled or no channel feed adds nothing, so with no such
        // subscriptions the request covers only the subcategory's own paths.
        for (ChannelManager.UserSubscription<WeatherContentChannel> subscription : pushManager.weatherManager.getAllSubscriptions()) {
            if (subscription.channel.isPushEnabled() && subscription.channel.getChannelFeed() != null) {
                paths.add(subscription.channel.getChannelFeed());
            }
        }
        // Articles without a publication time are dropped. toSortedList waits for the whole fetch
        // to complete before emitting anything, then re-emits the sorted articles one by one. An
        // alert ending exactly at now is dropped, since isAfter is strict.
        return content.getContent(new FeedPathContainer(target.get().getPushInfo(), paths.build()), cachePolicy)
                .filter(article -> article.getPubEpoch() != null && article.getPubEpoch() > lastAccessed)
                .toSortedList()
                .concatMap(Observable::from)
                .map(ContentAlert::new)
                .filter(alert -> !alert.getEndAlertDisplay().isPresent() || alert.getEndAlertDisplay().get().isAfter(now));
    }
}
