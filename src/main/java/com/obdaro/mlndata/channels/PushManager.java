package com.obdaro.mlndata.channels;

import com.obdaro.mlndata.channels.managers.StoredChannelManager;
import com.obdaro.mlndata.channels.topics.TopicChannel;
import com.obdaro.mlndata.channels.utils.JsonRepo;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.push.PushService;
import com.google.gson.annotations.Expose;

import java.util.Map;

import rx.Observable;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;
import timber.log.Timber;

/**
 * The user's push choices: the master switch, the topics and the weather locations. Every change
 * is stored, then sent to the push server; what was sent stays pending in the stored state until
 * the server accepts it, so a push arriving meanwhile is judged by the pending choices.
 */
public class PushManager {

    private static final String MAIN_TOPIC = "main-topic";

    public final ChannelManager.Mutable<TopicChannel> topicManager;
    public final ChannelManager.Mutable<WeatherContentChannel> weatherManager;

    private final StoredChannelManager<TopicChannel> topics;
    private final StoredChannelManager<WeatherContentChannel> weather;
    private final JsonRepo<State> store;
    private final PushService pushService;
    private final Subject<UpdateResult, UpdateResult> statusStream = new SerializedSubject<>(PublishSubject.<UpdateResult>create());

    private boolean sending;
    private boolean sendAgain;

    public PushManager(JsonRepo<State> store, PushService pushService,
                       StoredChannelManager<TopicChannel> topics, StoredChannelManager<WeatherContentChannel> weather) {
        this.store = store;
        this.pushService = pushService;
        this.topics = topics;
        this.weather = weather;
        this.topicManager = topics;
        this.weatherManager = weather;
        topics.setOnChange(this::forceUpdate);
        weather.setOnChange(this::forceUpdate);
    }

    /**
     * Everyone receives the main topic.
     */
    public static boolean isMainTopic(String channelId) {
        return MAIN_TOPIC.equals(channelId);
    }

    public static boolean isPushEnabled(JsonRepo<State> store) {
        final State state = store.get();
        return state != null && state.pushEnabled;
    }

    public static boolean hasPending(JsonRepo<State> store) {
        final State state = store.get();
        return state != null && (state.pendingTopics != null || state.pendingWeather != null);
    }

    /**
     * Topic id to choice as last sent and not yet accepted, or null.
     */
    public static Map<String, Boolean> getPendingTopics(JsonRepo<State> store) {
        final State state = store.get();
        return state == null ? null : state.pendingTopics;
    }

    /**
     * Weather channel id to choice as last sent and not yet accepted, or null.
     */
    public static Map<String, Boolean> getPendingWeather(JsonRepo<State> store) {
        final State state = store.get();
        return state == null ? null : state.pendingWeather;
    }

    public boolean isPushEnabled() {
        return isPushEnabled(store);
    }

    public void setPushEnabled(boolean enabled) {
        synchronized (this) {
            final State state = store.get(new State());
            state.pushEnabled = enabled;
            store.put(state);
        }
        forceUpdate();
    }

    /**
     * REQUESTING when choices are sent, then UPDATED or FAILED; emitted on the thread that made
     * the change or the io thread of the answer.
     */
    public Observable<UpdateResult> getPushStatusStream() {
        return statusStream.asObservable();
    }

    /**
     * Sends the current choices. While a request is out, changes are sent once it returns.
     */
    public void forceUpdate() {
        final boolean startNow;
        synchronized (this) {
            final State state = store.get(new State());
            state.pendingTopics = topics.getSubscriptionMap();
            state.pendingWeather = weather.getSubscriptionMap();
            store.put(state);
            startNow = !sending;
            sending = true;
            sendAgain = !startNow;
        }
        statusStream.onNext(new UpdateResult(UpdateResult.State.REQUESTING));
        if (startNow) {
            send();
        }
    }

    private void send() {
        final State state = store.get(new State());
        pushService.updateSubscriptions(state.pushEnabled, state.pendingTopics, state.pendingWeather)
                .subscribeOn(Schedulers.io())
                .subscribe(() -> onSent(null), this::onSent);
    }

    private void onSent(Throwable error) {
        final boolean again;
        synchronized (this) {
            again = sendAgain;
            sendAgain = false;
            sending = again;
            if (!again && error == null) {
                final State state = store.get(new State());
                state.pendingTopics = null;
                state.pendingWeather = null;
                store.put(state);
            }
        }
        if (again) {
            send();
        } else if (error != null) {
            Timber.w(error, "Push server did not take the subscriptions");
            statusStream.onNext(new UpdateResult(UpdateResult.State.FAILED));
        } else {
            statusStream.onNext(new UpdateResult(UpdateResult.State.UPDATED));
        }
    }

    /**
     * What is stored between runs.
     */
    public static class State {
        @Expose boolean pushEnabled;
        @Expose Map<String, Boolean> pendingTopics;
        @Expose Map<String, Boolean> pendingWeather;
    }

    public static class UpdateResult {
        public enum State {
            REQUESTING,
            UPDATED,
            FAILED
        }

        public final State state;

        UpdateResult(State state) {
            this.state = state;
        }
    }
}
