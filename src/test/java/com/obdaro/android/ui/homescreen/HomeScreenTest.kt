/*
 * Drives HomeScreenActivity under Robolectric. setUp runs AppStart.prepare, and the first home
 * call in a test starts a StandInServer and keeps the launcher intent for later builds of the
 * screen. home builds the screen from that intent, calls AppStart.settle and clears started
 * activities, so tap reads only what its own click started. The tests cover the front page styles,
 * the intents sent by tiles and toolbar actions, alerts and pushes, the review request, the debug
 * menu, and a forced update dialog answered by a separate HTTPS server. assertOpens checks the
 * started class and the uri extra found by its EXTRA_URI suffix.
 */
package com.obdaro.android.ui.homescreen

import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.newssynergy.farm.R
import com.newssynergy.farm.stubs.server.StandInServer
import com.obdaro.android.data.push.data.PushMessage
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.article.views.activities.ArticleStreamActivity
import com.obdaro.android.ui.category.view.activity.ViewCategoryActivity
import com.obdaro.android.ui.homescreen.views.activities.HomeScreenActivity
import com.obdaro.android.ui.homescreen.views.fragments.FeaturedStoriesFragment
import com.obdaro.android.ui.homescreen.views.fragments.HighlighterFragment
import com.obdaro.android.ui.homescreen.views.fragments.PowerStripFragment
import com.obdaro.android.ui.homescreen.views.fragments.TilesFragment
import com.obdaro.android.ui.homescreen.views.utils.StyleTypes
import com.obdaro.android.ui.homescreen.views.viewholders.AppAlertViewHolder
import com.obdaro.android.ui.settings.views.activity.SettingsActivity
import com.obdaro.android.ui.splash.AppStart
import com.obdaro.android.ui.splash.view.AppLoadingActivity
import com.obdaro.android.ui.weather.view.activities.ChannelSelectionActivity
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** J05–J14, J67: the home screen as the start opens it, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w411dp-h2400dp") // tall enough that the whole front page is laid out
class HomeScreenTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Nullable so home can tell whether this test has started the server yet; tearDown stops it
     * only when it is set.
     */
    private var server: StandInServer? = null
    /**
     * Set together with the server in home, or directly by the update test, and reused for every
     * later build of the screen in the same test.
     */
    private lateinit var homeIntent: Intent

    @Before
    fun setUp() = AppStart.prepare(app)

    @After
    fun tearDown() {
        server?.stop()
    }

    private fun home(): HomeScreenActivity {
        // Only the first call in a test starts the server and runs the launcher start. A later
        // call, as in the alert test, reuses both, so anything the first screen stored is seen by
        // the second.
        if (server == null) {
            server = StandInServer.start(443, 80)
            homeIntent = AppStart.fromLauncher(app, HomeScreenActivity::class.java)
        }
        val home = Robolectric.buildActivity(HomeScreenActivity::class.java, homeIntent).setup().get()
        AppStart.settle(2000)
        shadowOf(app).clearNextStartedActivities()
        return home
    }

    /** What shows [text], once it shows within [ms], or null. */
    private fun HomeScreenActivity.find(text: String, ms: Long = 15_000): View? {
        // ms is passed on to AppStart.until; the alert test passes 0 where it expects the text to
        // be absent.
        AppStart.until(ms) { AppStart.find(window.decorView, text) != null }
        return AppStart.find(window.decorView, text)
    }

    /** Taps the row, tile or frame that shows [text], as a finger on it would. */
    private fun HomeScreenActivity.tap(text: String): Intent {
        AppStart.tap(window.decorView, text, 300)
        // A tap that started nothing fails the test with the text in the message instead of
        // returning null.
        return shadowOf(app).nextStartedActivity ?: throw AssertionError("tapping '$text' started nothing")
    }

    /**
     * The fragment in the home container. The style tests compare its class to tell which front
     * page is showing.
     */
    private val HomeScreenActivity.frontPage: Fragment?
        get() = supportFragmentManager.findFragmentById(R.id.home_screen_fragment_container_view)

    private fun assertOpens(screen: Class<*>, uri: String?, intent: Intent) {
        assertEquals(screen.name, intent.component?.className)
        // With no extras at all, the safe call skips the key search and gives null. A missing key
        // gives a null uri through firstOrNull, which matches a null expectation such as the
        // settings screen's.
        assertEquals(uri, intent.extras?.get(intent.extras!!.keySet().firstOrNull { it.endsWith("EXTRA_URI") })?.toString())
    }

    @Test
    fun theServedStyleAndEachDebugMenuStyleShowTheFrontPageWithItsWeatherTile() {
        val home = home()
        // FRONT_PAGE_STYLE "tiles": every served section a tile, the alerts above them, the weather tile
        assertTrue(home.frontPage is TilesFragment)
        // Only categories of type 1 are expected as tiles, and each one's name is the failure
        // message if its text is not found.
        AppStateManager.getAppData().content.categories.filter { it.type == 1 }
            .forEach { assertTrue(it.name, home.find(it.name) != null) }
        // a tile's image frame takes the tile's width, and its height follows at 16:9
        val frame = home.findViewById<View>(R.id.image_frame)
        // 0.5625 is 9/16, so a frame 400 px wide must be 225 px high; toInt drops any fraction.
        assertEquals((frame.width * 0.5625f).toInt(), frame.height)
        listOf("Breaking: water main break downtown", "Watch live: Farm News at Six", "Partly Cloudy")
            .forEach { assertTrue(it, home.find(it) != null) }
        assertNull(ShadowAlertDialog.getLatestAlertDialog()) // this version is not below the served minimum

        // debugMenuParams!! fails the test if the toolbar offers no debug menu.
        val menu = home.createToolbarParams().debugMenuParams!!
        mapOf(StyleTypes.POWER_STRIP to PowerStripFragment::class.java,
            StyleTypes.THE_HIGHLIGHTER to HighlighterFragment::class.java,
            StyleTypes.FEATURED_STORIES to FeaturedStoriesFragment::class.java).forEach { (style, fragment) ->
            menu.onStyleSelected(style)
            // The fragment class is awaited before it is asserted, so a swap that lands after
            // onStyleSelected returns still passes.
            AppStart.until { home.frontPage?.javaClass == fragment }
            assertEquals(fragment, home.frontPage!!.javaClass)
            listOf("Photos", "Weather", "Partly Cloudy").forEach { assertTrue("$style $it", home.find(it) != null) }
        }
        // the featured style leads with the first section as a news list
        assertTrue(home.find("City council approves riverside park") != null)
    }

    @Test
    fun tilesListsTheWeatherTileTheBellAndSettingsSendTheirIntents() {
        val home = home()
        // Each tap's intent is checked before the next tap, since tap takes only the next started
        // activity.
        assertOpens(ViewCategoryActivity::class.java, "nav://news", home.tap("News"))
        assertOpens(ViewCategoryActivity::class.java, "nav://weather/forecast", home.tap("Partly Cloudy"))
        assertEquals(ChannelSelectionActivity::class.java.name, home.tap("Change location").component?.className)
        val toolbar = home.createToolbarParams()
        toolbar.onNotificationsClick()
        // The bell's intent goes to ViewCategoryActivity with a jump uri instead of a nav one.
        assertOpens(ViewCategoryActivity::class.java, "jump://PUSH", shadowOf(app).nextStartedActivity)
        toolbar.onSettingsClick()
        // The settings intent carries no uri extra, so null is expected.
        assertOpens(SettingsActivity::class.java, null, shadowOf(app).nextStartedActivity)

        toolbar.debugMenuParams!!.onStyleSelected(StyleTypes.FEATURED_STORIES)
        AppStart.until { home.frontPage is FeaturedStoriesFragment }
        // Show more is tapped only after the wait for the featured style just above.
        assertOpens(ViewCategoryActivity::class.java, "nav://news/local", home.tap("Show more"))
        // an article opens over its section: the section first, the article on top
        assertOpens(ArticleStreamActivity::class.java, "nav://news/local?article=local-1003",
            home.tap("Farmers market moves indoors for winter"))
        // This second nextStartedActivity call reads the section's intent after tap has taken the
        // article's, and it reads the uri by a fixed key instead of the suffix search.
        assertTrue(shadowOf(app).nextStartedActivity.extras!!.get("ViewCategoryActivity.EXTRA_URI").toString().startsWith("nav://news/local"))
    }

    @Test
    fun aTappedContentAlertOpensAndStaysDismissedWhileTheLiveTileStays() {
        val home = home()
        assertEquals(1, home.createToolbarParams().notificationNumber)
        // a news alert has the high severity's red
        var alert = home.find("Breaking: water main break downtown")!!
        // Climbs from the alert's text to its container by id. If no ancestor has that id, the
        // cast fails the test.
        while (alert.id != R.id.app_alert_container) alert = alert.parent as View
        // The cast expects the container's background to be a ColorDrawable, and any other
        // drawable type fails with a cast error.
        assertEquals(app.getColor(R.color.app_red), (alert.background as ColorDrawable).color)
        assertOpens(ViewCategoryActivity::class.java, "nav://video/video", home.tap("Watch live: Farm News at Six"))
        assertOpens(ArticleStreamActivity::class.java, "nav://alerts/inbox/alert-4001",
            home.tap("Breaking: water main break downtown"))
        // a push while the home shows refreshes its alerts, so the alert read no longer counts
        ModuleManager.pushModule.onNewAlert(PushMessage("""{"title":"Road closed"}""", """{"uuid":"u-2"}"""))
        AppStart.settle(500)
        assertEquals(0, home.createToolbarParams().notificationNumber)
        // an alert row that had no background image shows the next alert's image
        val row = AppAlertViewHolder.FACTORY.createViewHolder(FrameLayout(home))
        // Called first with null and then with an image URL, and the background view must be
        // VISIBLE after the second call.
        row.setBackground(null)
        row.setBackground("https://content.farm.test/images/logo.png")
        assertEquals(View.VISIBLE, row.itemView.findViewById<View>(R.id.alert_background).visibility)

        // A second home in the same test reuses the server and intent. The alert opened above must
        // stay gone, while the live video tile must still show.
        val again = home()
        // With ms 0, find gets no waiting time, so null here means the alert is absent as soon as
        // home has settled.
        assertNull(again.find("Breaking: water main break downtown", 0))
        assertEquals(0, again.createToolbarParams().notificationNumber)
        assertTrue(again.find("Watch live: Farm News at Six") != null)
    }

    @Test
    fun theReviewIsAskedForFromTheFifthOpenAndNotBeforeItsNextTime() {
        val prefs = AppStateManager.getSharedPreferences(app)
        repeat(3) { Persistence.incrementAppOpenCount(prefs) } // the start makes it the fourth
        // Clears the log, opens a home, and reports whether a requestInAppReview message was
        // logged under the PlayCore tag during that open.
        fun reviewRequested(): Boolean {
            ShadowLog.clear()
            home()
            return ShadowLog.getLogsForTag("PlayCore").any { it.msg.contains("requestInAppReview") }
        }
        // After this first open, no request is expected to be logged.
        assertFalse(reviewRequested())
        // One more increment, but a request time a minute ahead still holds the request back on
        // the next open.
        Persistence.incrementAppOpenCount(prefs)
        Persistence.setAppReviewRequestTime(prefs, System.currentTimeMillis() + 60_000)
        assertFalse(reviewRequested())
        // A request time just past lets the next open log the request.
        Persistence.setAppReviewRequestTime(prefs, System.currentTimeMillis() - 1)
        assertTrue(reviewRequested())
    }

    @Test
    fun theDebugMenuReloadsTheAppAndTogglesHiddenContent() {
        val home = home()
        val menu = home.createToolbarParams().debugMenuParams!!
        // Turning hidden content on must be stored, start AppLoadingActivity and finish this home.
        menu.onShowHiddenContentClick(true)
        assertTrue(Persistence.shouldShowHiddenContent(AppStateManager.getSharedPreferences(app)))
        assertEquals(AppLoadingActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertTrue(home.isFinishing)
        menu.onDeveloperSettingsClick()
        assertEquals("SettingsActivity.FRAGMENT_ADVANCED_SETTINGS",
            shadowOf(app).nextStartedActivity.getStringExtra("SettingsActivity.EXTRA_LAUNCH_FRAGMENT"))
    }

    @Test
    fun anOldVersionGetsTheBlockingUpdateDialog() {
        // Loading runs against the stand-in; the home it opens then hears from the update server a minimum above this build (1054).
        server = StandInServer.start(443, 80)
        homeIntent = AppStart.fromLauncher(app, HomeScreenActivity::class.java)
        // The first server is stopped before the update server binds port 443, and it is set to
        // null so tearDown does not stop it again.
        server!!.stop()
        server = null
        // Loads the PKCS12 key store from StandInServer's resources, to build the update server's
        // TLS context.
        val keys = KeyStore.getInstance("PKCS12")
        StandInServer::class.java.getResourceAsStream("/tls/server.p12").use { keys.load(it, "farmtest".toCharArray()) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, "farmtest".toCharArray()) }.keyManagers
        // A backlog of 0 leaves the queue length to the system default.
        val updates = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0)
        updates.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
        // Only this path is served. It answers 200 with a fixed JSON body, and the dialog checks
        // read back its minimumRequiredVersion and headlineText.
        updates.createContext("/prod/getForceUpdateConfig") { exchange ->
            val body = """{"minimumRequiredVersion": 2000, "headlineText": "Time to update"}""".toByteArray()
            // The length sent is the byte count of the body, which matches what is written.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        updates.start()
        // finally stops the update server even when the wait for a dialog fails, and stop(0) does
        // not wait for open exchanges.
        val home = try {
            Robolectric.buildActivity(HomeScreenActivity::class.java, homeIntent).setup()
                .also { AppStart.until { ShadowAlertDialog.getLatestAlertDialog() != null } }
        } finally {
            updates.stop(0)
        }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("Time to update", shadowOf(dialog).title)
        // The dialog cannot be cancelled, so it is left only through its positive button, which is
        // clicked next.
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppStart.settle(100)
        assertEquals("market://details?id=com.newssynergy.farm", shadowOf(app).nextStartedActivity.dataString)
        // Closed with no frame pending: the main thread's choreographer outlives the test, and a frame it still awaits stalls later tests' Compose.
        home.pause().stop().destroy()
        AppStart.settle(500)
    }
}
