/*
 * Tests Subscribable.subscribeToTopic over a real PushManager for app 3126. The manager is built
 * from ChannelRepos stores, a push server that records what it is sent, and content that serves
 * two topic categories. setUp makes IO work run immediately, initialises the app state and
 * installs a PushModule in ModuleManager; the hooks are reset after each test. One test follows a
 * topic directly, while the other turns system notifications off and follows only after the
 * dialog's positive button.
 */
package com.obdaro.android.data.push

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.provider.Settings
import com.google.common.base.Optional
import com.obdaro.android.di.PushModule
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.mlndata.channels.PushManager
import com.obdaro.mlndata.channels.managers.ChannelManagerBuilder
import com.obdaro.mlndata.channels.managers.PushManagerBuilder
import com.obdaro.mlndata.channels.managers.TopicManagerBuilder
import com.obdaro.mlndata.channels.topics.TopicChannels
import com.obdaro.mlndata.channels.topics.TopicOrderingService
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.ContentRetriever
import com.obdaro.mlndata.content.FeedPathProvider
import com.obdaro.mlndata.content.warden.ContentWarden
import com.obdaro.mlndata.network.util.OkUtil
import com.obdaro.mlndata.push.PushService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import rx.Completable
import rx.Observable
import rx.Single
import rx.plugins.RxJavaHooks
import rx.schedulers.Schedulers
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SubscribableTest {
    /**
     * Built and set up anew for each test instance, and used as context for stores and dialogs.
     */
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Each topic map the push server receives, in the order sent.
     */
    private val sentTopics = mutableListOf<Map<String, Boolean>>()
    /**
     * Relies only on the interface's default methods.
     */
    private val subscribable = object : Subscribable {}

    private val content = object : ContentRetriever {
        // The two subcategories carry TOPIC push info for "local" and "sports", which
        // TopicChannels.fromContent turns into the manager's topics.
        private val categories = OkUtil.gson().fromJson(
            """[{"id": "news", "subcategories": [
                {"id": "local", "name": "Local", "push_info": {"channel_id": "local", "channel_type": "TOPIC"}},
                {"id": "sports", "name": "Sports", "push_info": {"channel_id": "sports", "channel_type": "TOPIC"}}]}]""",
            Array<Category>::class.java
        ).toList()

        override fun getCategories(): List<Category> = categories
        // Not needed by these tests; any call throws and fails the test.
        override fun getContent(provider: FeedPathProvider): Observable<Article> = throw UnsupportedOperationException()
        override fun getContent(provider: FeedPathProvider, policy: ContentWarden.CachePolicy): Observable<Article> =
            throw UnsupportedOperationException()
        override fun getContentIfNewer(provider: FeedPathProvider, current: List<Article>): Observable<Article> =
            throw UnsupportedOperationException()
    }

    /** A push manager over the app's own stores for app 3126, sending to a recording push server. */
    private fun pushManager(): PushManager {
        // Each call builds a new manager over the same app stores, so a second call shows what the
        // first saved.
        val repos = ChannelRepos("3126")
        // Records the topic map and completes at once.
        val server = PushService { _, topics, _ -> sentTopics.add(topics); Completable.complete() }
        // Returns topics in the order given.
        val inOrder = TopicOrderingService { Single.just(it) }
        return PushManagerBuilder.create(
            repos.stateRepo(activity), server,
            TopicManagerBuilder.Config(repos.topicRepo(activity), repos.userTopicRepo(activity), TopicChannels.fromContent(content), inOrder),
            ChannelManagerBuilder.Config<WeatherContentChannel>(repos.weatherRepo(activity)) { Observable.error(IOException()) }
        ).toBlocking().value()
    }

    @Before
    fun setUp() {
        // Must come before pushManager() below so the IO work behind the build and the
        // subscriptions runs inline and is done before the next line.
        RxJavaHooks.setOnIOScheduler { Schedulers.immediate() }
        AppStateManager.init(activity)
        ModuleManager.setPushModule(PushModule(activity, pushManager(), Optional.of("token"), true, false, Optional.of(true)))
    }

    @After
    fun tearDown() = RxJavaHooks.reset()

    @Test
    fun aFollowedTopicIsSentAndKeptForTheNextRun() {
        // true because notifications are on, so the topic is followed at once.
        assertTrue(subscribable.subscribeToTopic(activity, "sports"))

        assertEquals(true, sentTopics.last()["sports"])
        // A freshly built manager over the same stores still sees "sports", so the subscription
        // was saved.
        assertTrue(pushManager().topicManager.isSubscribed("sports"))
    }

    @Test
    fun withAlertsOffInTheSystemAFollowWaitsForTheUserToOpenSettings() {
        shadowOf(activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).setNotificationsEnabled(false)

        // With notifications off the call returns false and the topic stays unfollowed until the
        // user answers the dialog.
        assertFalse(subscribable.subscribeToTopic(activity, "sports"))
        assertFalse(ModuleManager.pushModule.pushManager.topicManager.isSubscribed("sports"))

        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the work posted by the click before the subscription is checked.
        ShadowLooper.idleMainLooper()
        assertTrue(ModuleManager.pushModule.pushManager.topicManager.isSubscribed("sports"))
        // The click also opens the app's notification settings.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}
