/*
 * Builds a PushManager from JSON-backed memory repos, a PushService lambda that records each topic
 * and channel map it is sent and can be made to fail, a fixed category list whose subcategories
 * carry push topics, and a weather lookup that fails only for the id gone. The tests check that
 * topic and weather choices are stored in the repos and sent in full to the service. A failing
 * send leaves the choices pending and reports FAILED. A second manager built on the same repos
 * starts from the stored choices. The IO scheduler is swapped for the immediate one, so each build
 * and send finishes before the next line runs.
 */
package com.obdaro.mlndata.channels.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.PushManager;
import com.obdaro.mlndata.channels.topics.TopicChannel;
import com.obdaro.mlndata.channels.topics.TopicChannels;
import com.obdaro.mlndata.channels.topics.TopicOrderingService;
import com.obdaro.mlndata.channels.users.UserChannel;
import com.obdaro.mlndata.channels.utils.ChannelUtils;
import com.obdaro.mlndata.channels.utils.JsonRepo;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.FeedPathProvider;
import com.obdaro.mlndata.content.warden.ContentWarden;
import com.obdaro.mlndata.network.util.OkUtil;
import com.obdaro.mlndata.push.PushService;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import rx.Completable;
import rx.Observable;
import rx.Single;
import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

// RxJava finds the Android classes on the class path and needs them working
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushManagerTest {

    /**
     * Keeps the value as JSON, as the app's shared preference repos do.
     */
    static class MemoryRepo<T> implements JsonRepo<T> {
        /**
         * Gson needs the full generic type, such as a list of UserChannel, to read the JSON back.
         */
        private final Type type;
        /**
         * Null until the first put; Gson returns null for null JSON, which get(T) turns into the
         * default.
         */
        String json;

        MemoryRepo(Type type) {
            this.type = type;
        }

        /**
         * Serialising on each put means a later change to the item does not alter what is stored.
         */
        @Override public void put(T item) {
            json = ChannelUtils.gson().toJson(item);
        }

        @Override public T get() {
            return ChannelUtils.gson().fromJson(json, type);
        }

        @Override public T get(T defaultItem) {
            final T item = get();
            return item == null ? defaultItem : item;
        }
    }

    private final MemoryRepo<PushManager.State> state = new MemoryRepo<>(PushManager.State.class);
    private final MemoryRepo<List<TopicChannel>> topics = new MemoryRepo<>(TopicChannel.LIST_TYPE);
    private final MemoryRepo<List<UserChannel>> userTopics = new MemoryRepo<>(UserChannel.LIST_TYPE);
    private final MemoryRepo<List<UserChannel>> weather = new MemoryRepo<>(UserChannel.LIST_TYPE);

    private final List<Map<String, Boolean>> sentTopics = new ArrayList<>();
    /**
     * Each call appends its maps, so the last entry is the latest state sent.
     */
    private final List<Map<String, Boolean>> sentChannels = new ArrayList<>();
    /**
     * When true, the service still records the maps but returns an error, so the send counts as
     * failed.
     */
    private boolean serverDown;
    private final PushService service = (enabled, topicMap, channelMap) -> {
        sentTopics.add(topicMap);
        sentChannels.add(channelMap);
        return serverDown ? Completable.error(new IOException("push server down")) : Completable.complete();
    };

    /**
     * The subcategories under news give the topics local, sports and main-topic, in that order;
     * only getCategories is used, and the feed methods throw.
     */
    private static final ContentRetriever CONTENT = new ContentRetriever() {
        private final List<Category> categories = Arrays.asList(OkUtil.gson().fromJson("[{\"id\": \"news\", \"subcategories\": ["
                + "{\"id\": \"local\", \"name\": \"Local\", \"push_info\": {\"channel_id\": \"local\", \"channel_type\": \"TOPIC\"}},"
                + "{\"id\": \"sports\", \"name\": \"Sports\", \"push_info\": {\"channel_id\": \"sports\", \"channel_type\": \"TOPIC\", \"source_name\": \"Sports Alerts\"}},"
                + "{\"id\": \"alerts\", \"name\": \"Alerts\", \"push_info\": {\"channel_id\": \"main-topic\", \"channel_type\": \"TOPIC\"}}]}]",
                Category[].class));

        @Override public List<Category> getCategories() {
            return categories;
        }

        @Override public Observable<Article> getContent(FeedPathProvider provider) {
            throw new UnsupportedOperationException();
        }

        @Override public Observable<Article> getContent(FeedPathProvider provider, ContentWarden.CachePolicy policy) {
            throw new UnsupportedOperationException();
        }

        @Override public Observable<Article> getContentIfNewer(FeedPathProvider provider, List<Article> current) {
            throw new UnsupportedOperationException();
        }
    };

    /**
     * Each channel looked up is built with the flag true, zero coordinates and a name made from
     * the id.
     */
    private static WeatherContentChannel channel(String id) {
        return new WeatherContentChannel(id, "Channel " + id, true, null, 0, 0);
    }

    /**
     * Blocks on the builder's Single, which finishes in place because IO work runs immediately;
     * the weather lookup fails for the id gone.
     */
    private PushManager build(TopicOrderingService ordering) {
        return PushManagerBuilder.create(state, service,
                new TopicManagerBuilder.Config(topics, userTopics, TopicChannels.fromContent(CONTENT), ordering),
                new ChannelManagerBuilder.Config<>(weather, id -> id.equals("gone") ? Observable.error(new IOException()) : Observable.just(channel(id))))
                .toBlocking().value();
    }

    /**
     * Channel ids in the manager's subscription order.
     */
    private static List<String> ids(ChannelManager<? extends com.obdaro.mlndata.channels.PushChannel> manager) {
        final List<String> ids = new ArrayList<>();
        for (ChannelManager.UserSubscription<? extends com.obdaro.mlndata.channels.PushChannel> subscription : manager.getAllSubscriptions()) {
            ids.add(subscription.channel.getId());
        }
        return ids;
    }

    @Before
    public void runIoWorkInPlace() {
        // With IO work on the calling thread, repo writes and service calls are done by the time a
        // call returns.
        RxJavaHooks.setOnIOScheduler(scheduler -> Schedulers.immediate());
    }

    @After
    public void resetHooks() {
        // Clears the scheduler hook so it does not carry into other test classes.
        RxJavaHooks.reset();
    }

    @Test
    public void topicChoicesAreStoredAndSentToThePushServer() {
        final PushManager manager = build(topicsInContentOrder());
        // only the main topic is on before the user chooses
        assertTrue(manager.topicManager.isSubscribed("main-topic"));
        assertFalse(manager.topicManager.isSubscribed("sports"));

        manager.topicManager.setSubscribed("sports", true);
        // The whole topic map is sent each time, not just the change: main-topic stays on, local
        // off, and sports turns on.
        assertEquals(ImmutableMap.of("main-topic", true, "local", false, "sports", true), sentTopics.get(sentTopics.size() - 1));
        assertTrue(stored(userTopics).get("sports"));
        // A successful send leaves nothing pending.
        assertFalse(PushManager.hasPending(state));

        manager.topicManager.setSubscribed("main-topic", false);
        assertFalse(sentTopics.get(sentTopics.size() - 1).get("main-topic"));
        assertFalse(stored(userTopics).get("main-topic"));

        // a later run starts from the stored choices
        final PushManager later = build(topicsInContentOrder());
        // This manager reads its choices from the same userTopics repo: sports on and main-topic
        // off.
        assertTrue(later.topicManager.isSubscribed("sports"));
        assertFalse(later.topicManager.isSubscribed("main-topic"));
    }

    @Test
    public void choicesTheServerDidNotTakeStayPending() {
        final PushManager manager = build(topicsInContentOrder());
        final List<PushManager.UpdateResult.State> results = new ArrayList<>();
        // Collects each status in order, so both REQUESTING and the final FAILED can be checked.
        manager.getPushStatusStream().subscribe(result -> results.add(result.state));
        serverDown = true;

        manager.setPushEnabled(true);
        manager.topicManager.setSubscribed("local", true);

        // The enabled flag and the local choice are kept in state even though the server failed,
        // and they are marked pending.
        assertTrue(PushManager.isPushEnabled(state));
        assertTrue(PushManager.hasPending(state));
        assertTrue(PushManager.getPendingTopics(state).get("local"));
        assertEquals(PushManager.UpdateResult.State.FAILED, results.get(results.size() - 1));
        assertTrue(results.contains(PushManager.UpdateResult.State.REQUESTING));
    }

    @Test
    public void weatherLocationsAreRestoredByIdAndEditsAreStoredAndSent() {
        // Three stored locations: gone fails its lookup, and 50010 is stored but not subscribed.
        weather.put(Arrays.asList(new UserChannel("50309", true), new UserChannel("gone", true), new UserChannel("50010", false)));
        final PushManager manager = build(topicsInContentOrder());
        // a channel that cannot be looked up is left out
        assertEquals(Arrays.asList("50309", "50010"), ids(manager.weatherManager));
        assertTrue(manager.weatherManager.isSubscribed("50309"));

        // Adding 61265, moving it to the front and removing 50309 leaves 61265 then 50010.
        manager.weatherManager.addChannel(channel("61265"), true);
        manager.weatherManager.moveChannel("61265", 0);
        manager.weatherManager.removeChannel("50309");

        assertEquals(Arrays.asList("61265", "50010"), ids(manager.weatherManager));
        // The stored order matches the manager's order, read back into an insertion-ordered map.
        assertEquals(ImmutableList.of("61265", "50010"), ImmutableList.copyOf(stored(weather).keySet()));
        // Only channels still in the list are sent, each with its subscribed flag.
        assertEquals(ImmutableMap.of("61265", true, "50010", false), sentChannels.get(sentChannels.size() - 1));
    }

    @Test
    public void topicsFollowTheOrderingServiceOrTheLastOrderWhenItFails() {
        // Sports is ordered before local; main-topic still comes first in the result.
        final PushManager ordered = build(list -> Single.just(TopicOrderingService.Impl.sort(list, Arrays.asList("sports", "local"))));
        assertEquals(Arrays.asList("main-topic", "sports", "local"), ids(ordered.topicManager));

        // This build shares the topics repo with the build above, so when ordering fails it keeps
        // the order that build stored.
        final PushManager offline = build(list -> Single.error(new IOException("offline")));
        assertEquals(Arrays.asList("main-topic", "sports", "local"), ids(offline.topicManager));

        // ids the order does not name keep their content order, after the named ones
        assertEquals(Arrays.asList("main-topic", "local", "sports"), ids(build(topicsInContentOrder()).topicManager));
    }

    private static TopicOrderingService topicsInContentOrder() {
        // An empty order names no ids, so the topics keep the order they arrive in.
        return list -> Single.just(TopicOrderingService.Impl.sort(list, ImmutableList.<String>of()));
    }

    /**
     * Turns the stored list into channel id to subscribed flag in stored order; a repeated id
     * keeps its first position but takes its last flag.
     */
    private static Map<String, Boolean> stored(MemoryRepo<List<UserChannel>> repo) {
        final Map<String, Boolean> choices = new java.util.LinkedHashMap<>();
        for (UserChannel choice : repo.get()) {
            choices.put(choice.getChannelId(), choice.isUserSubscribed());
        }
        return choices;
    }
}
