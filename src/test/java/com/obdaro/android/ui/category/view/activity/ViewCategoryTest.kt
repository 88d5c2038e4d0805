/*
 * Opens ViewCategoryActivity from MlnUriIntents.forCategory intents under Robolectric. setUp runs
 * AppStart.prepare, writes a fixed ANDROID_ID, starts a StandInServer and runs
 * AppStart.fromLauncher for HomeScreenActivity, all before any test opens a section. open builds
 * the screen, calls AppStart.settle and then clears the started-activity queue, so each later
 * nextStartedActivity read sees only what the test's own taps or loads started. The tests read
 * tabs, shown texts and pager pages, follow a tapped row to ArticleStreamActivity, and load URLs
 * into a web page section.
 */
package com.obdaro.android.ui.category.view.activity

import android.app.Application
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.newssynergy.farm.stubs.server.StandInServer
import com.obdaro.android.ui.article.views.activities.ArticleStreamActivity
import com.obdaro.android.ui.homescreen.views.activities.HomeScreenActivity
import com.obdaro.android.ui.navigation.MlnUriIntents
import com.obdaro.android.ui.splash.AppStart
import com.obdaro.mlndata.content.uri.MlnNavUri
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

/** J15, J16, J34, J38: a section as its tiles, lists and links open it, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w411dp-h2400dp") // tall enough that a whole story list is laid out
class ViewCategoryTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        AppStart.prepare(app)
        // A device always has its id; the web pages' _DEVICE_UUID_ is filled from it.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f3a9c0d11e2b7a4")
        // The id is written before the server starts and before fromLauncher runs, and the about
        // page's device parameter later expects this same value.
        server = StandInServer.start(443, 80)
        AppStart.fromLauncher(app, HomeScreenActivity::class.java)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * subcategory defaults to null, which gives a section-level uri such as the one for news.
     */
    private fun open(category: String, subcategory: String? = null): ViewCategoryActivity {
        val intent = MlnUriIntents.forCategory(app, MlnNavUri(category, subcategory))
        val screen = Robolectric.buildActivity(ViewCategoryActivity::class.java, intent).setup().get()
        AppStart.settle(2500)
        // The queue is cleared after settling, so anything the screen started while loading is
        // dropped; the unknown-section check reads null only after this clear.
        shadowOf(app).clearNextStartedActivities()
        return screen
    }

    private fun View.tree(): List<View> =
        listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).tree() } else emptyList()

    private inline fun <reified T : View> View.all(): List<T> = tree().filterIsInstance<T>()

    /**
     * from defaults to the whole window, and passing a pager child limits the texts to that page.
     * Only views whose isShown is true are counted.
     */
    private fun ViewCategoryActivity.texts(from: View = window.decorView) =
        from.all<TextView>().filter { it.isShown }.map { it.text.toString() }

    /**
     * single fails unless the screen holds exactly one ViewPager.
     */
    private val ViewCategoryActivity.pager get() = window.decorView.all<ViewPager>().single()

    /**
     * The extra's key is found by suffix, so any key ending in EXTRA_URI matches. first throws if
     * none does, and extras!! throws when the intent has no extras.
     */
    private fun uriOf(intent: Intent) =
        intent.extras!!.get(intent.extras!!.keySet().first { it.endsWith("EXTRA_URI") }).toString()

    @Test
    fun aSectionShowsATabPerSubcategoryWithItsStoriesAndATappedStoryOpensIt() {
        val news = open("news")
        // the served live, android subcategories of the type this app shows, in order
        val tabs = news.window.decorView.all<TabLayout>().single()
        assertEquals(listOf("Local", "Top Stories", "Send a Story"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertTrue(news.texts().contains("News"))
        // getChildAt(0) is the pager's first child view, which is read here as the Local tab's
        // page.
        val local = news.texts(news.pager.getChildAt(0))
        listOf("City council approves riverside park", "School year starts with new bus routes",
            "Farmers market moves indoors for winter").forEach { assertTrue(it, local.contains(it)) }

        tabs.getTabAt(1)!!.view.performClick()
        AppStart.settle(1000)
        assertEquals(1, news.pager.currentItem)
        assertTrue(news.texts().contains("State budget passes after late session"))

        tabs.getTabAt(0)!!.view.performClick()
        AppStart.settle(1000)
        // The headline TextView may carry no listener itself, so the loop climbs parents until one
        // has a click listener. If it climbs past the decor view, the cast to View fails the test.
        var row: View = news.window.decorView.all<TextView>().first { it.text == "School year starts with new bus routes" }
        while (!row.hasOnClickListeners()) row = row.parent as View
        row.performClick()
        AppStart.settle(300)
        val article = shadowOf(app).nextStartedActivity
        assertEquals(ArticleStreamActivity::class.java.name, article.component?.className)
        assertEquals("nav://news/local/local-1002", uriOf(article))
        // should the story not be found, its web page is shown instead
        assertEquals("https://www.farm.test/local/local-1002", article.getStringExtra("ContentFallbackHandler.EXTRA_FALLBACK_URL"))
    }

    @Test
    fun aSubcategoryOpensAtItsTabAndAnUnknownSectionCloses() {
        // A subcategory selects its own tab: "top" lands on pager item 1, which matches the tab
        // order checked in the first test.
        assertEquals(1, open("news", "top").pager.currentItem)
        val unknown = open("no-such-section")
        assertTrue(unknown.isFinishing)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun aWebPageSectionLoadsItsPageAndItsSignalsNavigateTheApp() {
        val more = open("more", "about")
        val web = more.window.decorView.all<WebView>().single()
        // its served address, with the device and the weather units filled in
        assertEquals("https://content.farm.test/pages/about.html?device=5f3a9c0d11e2b7a4&units=us", shadowOf(web).lastLoadedUrl)

        // The asserts expect true for the signal URL, which also starts an activity, and false for
        // the plain https link, which starts none.
        fun load(url: String) = AppStart.link(web, url)
        // the page's "Read the local news" link
        assertTrue(load("mlnsignal://navigate?uri=nav%3A%2F%2Fnews%2Flocal"))
        val local = shadowOf(app).nextStartedActivity
        assertEquals(ViewCategoryActivity::class.java.name, local.component?.className)
        assertEquals("nav://news/local", uriOf(local))
        // an ordinary link stays in the page
        assertFalse(load("https://www.farm.test/parks"))
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
