/*
 * Runs the alerts inbox, the alert customization screen and a story's follow switch under
 * Robolectric against a StandInServer, after an app start that AppStart drives from the launcher.
 * Each test that calls start writes the tester push-support setting, then starts the server and
 * the app, builds the screen under test, and lets background work run with AppStart.settle before
 * asserting. Topic subscriptions are checked through the push module's topic manager and also in
 * the JSON stored in shared preferences.
 */
package com.obdaro.android.ui.notifications

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.view.menu.ActionMenuItemView
import com.newssynergy.farm.R
import com.newssynergy.farm.stubs.server.StandInServer
import com.obdaro.android.data.push.data.PushType
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.ui.alertcustomization.view.AlertsCustomizationActivity
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.article.views.activities.ArticleStreamActivity
import com.obdaro.android.ui.category.view.activity.ViewCategoryActivity
import com.obdaro.android.ui.homescreen.views.activities.HomeScreenActivity
import com.obdaro.android.ui.navigation.MlnUriIntents
import com.obdaro.android.ui.settings.views.activity.SettingsActivity
import com.obdaro.android.ui.splash.AppStart
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.uri.MlnJumpUri
import com.obdaro.mlndata.content.uri.MlnNavUri
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

/** J48 alerts inbox, J49 alert customization and J50 following a topic from a story, after the app has started against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w411dp-h2400dp")
class AlertsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Stays null until start runs, so tearDown stops a server only when a test started one.
     */
    private var server: StandInServer? = null

    @Before
    fun setUp() = AppStart.prepare(app)

    @After
    fun tearDown() {
        server?.stop()
    }

    /** Starts the app; this host has no push token, so push is only there when the tester setting forces it. */
    private fun start(pushSupport: Int) {
        // commit writes synchronously, so the setting is in place before the server and the app
        // start below.
        AppStateManager.getSharedPreferences(app).edit()
            .putString(app.getString(R.string.PREFS_TESTER_DEVICE_PUSH_SUPPORT), app.getString(pushSupport)).commit()
        server = StandInServer.start(443, 80)
        AppStart.fromLauncher(app, HomeScreenActivity::class.java)
        // Drops the activities queued during the start, so each nextStartedActivity check below
        // sees only what the test itself triggered.
        shadowOf(app).clearNextStartedActivities()
    }

    private fun find(text: String, from: View): View? = AppStart.find(from, text)

    /**
     * A depth-first search that returns the first match in order: the root itself, then each
     * child's subtree; it returns null when nothing matches.
     */
    private fun find(type: Class<out View>, from: View): View? {
        if (type.isInstance(from)) return from
        if (from is ViewGroup) for (i in 0 until from.childCount) find(type, from.getChildAt(i))?.let { return it }
        return null
    }

    /** The follow switch on the row named [topic]. */
    private fun switchOf(topic: String, root: View): CompoundButton =
        (find(topic, root) ?: throw AssertionError("'$topic' is not shown")).let { name ->
            (name.parent as ViewGroup).findViewById<CompoundButton>(R.id.follow_switch)!!
        }

    /**
     * Reads the raw stored topic list; a missing key reads as an empty string, so the contains
     * checks fail and print that string as their message.
     */
    private fun storedUserTopics(): String = app.getSharedPreferences("com.obdaro.android.mln.ChannelRepos.DEFAULT_REPOS", Context.MODE_PRIVATE)
        .getString("USER_TOPIC_STORE3126", "")!!

    @Test
    fun theInboxListsTheServedAlertsAndOpensOneAndCustomizingFollowsATopic() {
        start(R.string.tester_push_support_enabled)
        val inbox = Robolectric.buildActivity(ViewCategoryActivity::class.java,
            MlnUriIntents.forCategory(app, MlnJumpUri(SubcategoryType.PUSH))).setup().get()
        AppStart.settle(2500)
        val root = inbox.window.decorView
        assertTrue(find("BREAKING NEWS", root) != null)
        assertTrue("the sole day has no date header", find("JUNE 03", root) != null)
        var cell = find("Breaking: water main break downtown", root) ?: throw AssertionError("the served alert is not shown")
        // Climbs from the text view to the nearest ancestor with a click listener, which is the
        // alert's cell; if no ancestor has one, the cast fails once the parent is no longer a
        // View.
        while (!cell.hasOnClickListeners()) cell = cell.parent as View
        cell.performClick()
        AppStart.settle(300)
        val article = shadowOf(app).nextStartedActivity
        assertEquals(ArticleStreamActivity::class.java.name, article.component?.className)
        // The alert's nav URI may sit under any extra key; the check passes if any extra's string
        // form equals it.
        assertTrue(article.extras!!.keySet().any { article.extras!!.get(it)?.toString() == "nav://alerts/inbox/alert-4001" })
        // Push can be customized, so the inbox's menu offers the settings.
        (find(ActionMenuItemView::class.java, root) ?: throw AssertionError("no settings menu")).performClick()
        AppStart.settle(300)
        assertEquals(SettingsActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        val customize = Robolectric.buildActivity(AlertsCustomizationActivity::class.java,
            AlertsCustomizationActivity.getLaunchIntent(app, PushType.NEWS)).setup().get()
        AppStart.settle(2000)
        val screen = customize.window.decorView
        listOf("News Alerts", "Weather Alerts", "Live Coverage").forEach { assertTrue(it, find(it, screen) != null) }
        val local = switchOf("Local News", screen)
        assertFalse(local.isChecked)
        // Setting isChecked fires the switch's change listener as a tap would, and that listener
        // drives the subscription; the settle lets the change finish.
        local.isChecked = true
        AppStart.settle(500)
        val topics = ModuleManager.pushModule.pushManager.topicManager
        assertTrue(topics.isSubscribed("topic-local"))
        // The stored JSON is matched as text, so the check depends on the serialized key order and
        // the absence of spaces.
        assertTrue(storedUserTopics(), storedUserTopics().contains("\"channel_id\":\"topic-local\",\"subscribed\":true"))
        local.isChecked = false
        AppStart.settle(500)
        assertFalse(topics.isSubscribed("topic-local"))
    }

    @Test
    fun theArticleTopperFollowsAndUnfollowsTheStorysTopic() {
        start(R.string.tester_push_support_enabled)
        val article = Robolectric.buildActivity(ArticleStreamActivity::class.java,
            MlnUriIntents.forArticle(app, MlnNavUri("news", "local", "local-1002"))).setup().get()
        AppStart.settle(2500)
        val topper = (find("Local News", article.window.decorView) ?: throw AssertionError("no topper")).parent as View
        assertEquals(R.id.subscription_topper, topper.id)
        val follow = topper.findViewById<CompoundButton>(R.id.deally_bop)!!
        val topics = ModuleManager.pushModule.pushManager.topicManager
        assertFalse(follow.isChecked)
        follow.isChecked = true
        AppStart.settle(500)
        assertTrue(topics.isSubscribed("topic-local"))
        assertTrue(follow.isChecked)
        follow.isChecked = false
        AppStart.settle(500)
        assertFalse(topics.isSubscribed("topic-local"))
        assertTrue(storedUserTopics(), storedUserTopics().contains("\"channel_id\":\"topic-local\",\"subscribed\":false"))
    }

    @Test
    fun aUserWhoHadOptedOutBeforeChannelsGetsASilentAlertChannel() {
        // Seeds Persistence.USER_PUSH_OPTED_IN before the start; the last assertion shows the
        // start reads the key and removes it.
        AppStateManager.getSharedPreferences(app).edit().putInt(Persistence.USER_PUSH_OPTED_IN, 2).commit()
        start(R.string.tester_push_support_enabled)
        val channels = app.getSystemService(NotificationManager::class.java)
        // IMPORTANCE_NONE means the channel exists but its notifications are blocked.
        assertEquals(NotificationManager.IMPORTANCE_NONE,
            channels.getNotificationChannel(app.getString(R.string.alert_notification_channel_id)).importance)
        assertFalse(AppStateManager.getSharedPreferences(app).contains(Persistence.USER_PUSH_OPTED_IN))
    }

    @Test
    fun withoutPushCustomizingClosesItself() {
        // Push support is left to the device, and this host has no push token, so the
        // customization screen finishes itself within the settle.
        start(R.string.tester_push_support_device)
        val customize = Robolectric.buildActivity(AlertsCustomizationActivity::class.java,
            AlertsCustomizationActivity.getLaunchIntent(app, PushType.NEWS)).setup().get()
        AppStart.settle(500)
        assertTrue(customize.isFinishing)
    }
}
