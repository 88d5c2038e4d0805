/*
 * Drives ArticleStreamActivity under Robolectric against a StandInServer that setUp gets from
 * AppStart.served and tearDown stops, so each test has its own server. Each test builds the screen
 * from an intent made by MlnUriIntents, then inspects it through small view-tree helpers. tree
 * flattens the decor view, all filters it by type, and web and page reach the single WebView and
 * its shadow. The tests cover the first page shown and its paging, the page's signal URLs, the
 * font size menu, sharing, and a story id the server no longer has.
 */
package com.obdaro.android.ui.article.views.activities

import android.app.Application
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.view.menu.ActionMenuItemView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.recyclerview.widget.RecyclerView
import com.newssynergy.farm.R
import com.newssynergy.farm.stubs.server.StandInServer
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.components.views.PagingLayoutManager
import com.obdaro.android.ui.homescreen.views.activities.HomeScreenActivity
import com.obdaro.android.ui.navigation.MlnUriIntents
import com.obdaro.android.ui.splash.AppStart
import com.obdaro.mlndata.content.impl.ClickAction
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
import org.robolectric.shadows.ShadowDialog

/** J17, J18, J19, J37: reading the stories of a section as a tapped story opens them, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w411dp-h2400dp")
class ArticleStreamTest {
    /**
     * The Robolectric application, used for building intents, reading preferences and reaching the
     * shadow that records started activities.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = AppStart.served(app)
    }

    @After
    fun tearDown() = server.stop()

    private fun open(intent: Intent): ArticleStreamActivity {
        // Started activities queue on the application's shadow. Clearing them before building
        // means a later nextStartedActivity read returns only what this screen started, which is
        // why the last test can expect null on its second open.
        shadowOf(app).clearNextStartedActivities()
        // setup takes the activity through create, start, resume and its first visible state, and
        // AppStart.settle(2500) is called before any assertion reads the screen.
        val screen = Robolectric.buildActivity(ArticleStreamActivity::class.java, intent).setup().get()
        AppStart.settle(2500)
        return screen
    }

    /**
     * Depth-first, with each parent before its children: a ViewGroup with two plain children
     * yields three views. Hidden views stay in the list, and callers check isShown where that
     * matters.
     */
    private fun View.tree(): List<View> =
        listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).tree() } else emptyList()

    private inline fun <reified T : View> ArticleStreamActivity.all(): List<T> = window.decorView.tree().filterIsInstance<T>()

    /**
     * True when any shown TextView's text equals the string exactly. A partial match or a hidden
     * view gives false.
     */
    private fun ArticleStreamActivity.shows(text: String) = all<TextView>().any { it.isShown && it.text.toString() == text }

    /**
     * single throws unless exactly one WebView is in the tree, so any test that calls web also
     * asserts that the screen holds one story page.
     */
    private val ArticleStreamActivity.web get() = all<WebView>().single()
    private val ArticleStreamActivity.page get() = shadowOf(web)

    /** The shown story's page sends a signal, as its script does, by loading the signal's URL. */
    private fun ArticleStreamActivity.signal(url: String) {
        // The URL is handed to AppStart.link on the shown WebView, and AppStart.settle(1000) is
        // called before the caller asserts.
        AppStart.link(web, url)
        AppStart.settle(1000)
    }

    private fun ArticleStreamActivity.tapMenu(id: Int) {
        // single fails the test if no action bar item has the id, or if more than one does. The
        // click is followed by AppStart.settle(300).
        all<ActionMenuItemView>().single { it.itemData.itemId == id }.performClick()
        AppStart.settle(300)
    }

    @Test
    fun aTappedStoryOpensOnItsPageAndTheNextStoriesFollowIt() {
        val stream = open(MlnUriIntents.forArticle(app, MlnNavUri("news", "local", "local-1002")))
        assertTrue(stream.shows("School year starts with new bus routes"))
        // the served story in the downloaded template
        val html = stream.page.lastLoadDataWithBaseURL.data
        assertTrue(html.contains("<article><h1>School year starts with new bus routes</h1><p>Families should check the updated routes before Monday.</p></article>"))

        // first takes the first RecyclerView in depth-first order, and the asserts below read that
        // view's adapter and PagingLayoutManager.
        val pages = stream.all<RecyclerView>().first()
        assertEquals(4, pages.adapter!!.itemCount) // every story of Local still on display
        // the tapped story is the page shown, with those before and after it to page to
        assertEquals(1, (pages.layoutManager as PagingLayoutManager).activePosition)
    }

    @Test
    fun aReadyStoryEndsItsLoadingAndShowsItsPageAtTheHeightItSignals() {
        val stream = open(MlnUriIntents.forArticle(app, MlnNavUri("news", "local", "local-1002")))
        // The ready signal is sent before the height signal, and the spinner and page checks below
        // follow both.
        stream.signal("mlnsignal://ready")
        stream.signal("mlnsignal://height?value=300")
        assertFalse(stream.findViewById<View>(R.id.loading_spinner).isShown)
        assertTrue(stream.web.isShown)
        // The signalled height is in dp, while the parent's height is read in pixels. At a density
        // of 2.0, 300 becomes 600, and toInt drops any fraction.
        assertEquals((300 * app.resources.displayMetrics.density).toInt(), (stream.web.parent as View).height)
        assertTrue(stream.shows("Related articles")) // the part of the story that reports last
    }

    @Test
    fun theFontSizeChosenIsKeptAndAppliedToTheShownStory() {
        val stream = open(MlnUriIntents.forArticle(app, MlnNavUri("news", "local", "local-1002")))
        // Read before the menu opens, so the expected size is measured from whatever size the
        // screen started with.
        val before = stream.web.settings.defaultFontSize
        stream.tapMenu(R.id.changeFontSize)
        val dialog = ShadowDialog.getLatestDialog()
        // Two taps on increase; the asserts then expect stored index 2 and a default font size 4
        // above the value read before.
        dialog.findViewById<View>(R.id.article_font_resize_increase_button)!!.performClick()
        dialog.findViewById<View>(R.id.article_font_resize_increase_button)!!.performClick()
        AppStart.settle(300)
        assertEquals(2, Persistence.getArticleFontSizeIndex(AppStateManager.getSharedPreferences(app)))
        assertEquals(before + 4, stream.web.settings.defaultFontSize)
        // The font size itself changes through the WebView settings, while the last URL loaded
        // into the page is expected to be this setFontSize(0) script call.
        assertEquals("javascript:(function() {setFontSize(0);})()", stream.page.lastLoadedUrl)
    }

    @Test
    fun sharingAStoryOffersItsLinkToTheChosenApp() {
        val stream = open(MlnUriIntents.forArticle(app, MlnNavUri("news", "local", "local-1002")))
        // The share item's id comes from the net.nativo.sdk R class, not from the app's own R.
        stream.tapMenu(net.nativo.sdk.R.id.share)
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the send intent in EXTRA_INTENT. Its subject must be the story
        // headline, and its text must contain the story's web address.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("School year starts with new bus routes", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://www.farm.test/local/local-1002"))
    }

    @Test
    fun aStoryNoLongerServedShowsItsWebPageIfItHasOneAndTheScreenCloses() {
        val gone = MlnNavUri("news", "local", "local-0999")
        // forScreen carries the story's web address along with a uri the server does not serve,
        // and the screen is already finishing once open returns.
        val withPage = open(MlnUriIntents.forScreen(app, ClickAction.ScreenType.ARTICLE_VIEWER, gone, "https://www.farm.test/local/local-0999"))
        assertTrue(withPage.isFinishing)
        val tab = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertEquals("https://www.farm.test/local/local-0999", tab.dataString)
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_TITLE_VISIBILITY_STATE)) // as a custom tab
        // The same missing id without a web address. The screen still finishes, and because open
        // cleared the queue, null proves nothing was started.
        val withoutPage = open(MlnUriIntents.forArticle(app, gone))
        assertTrue(withoutPage.isFinishing)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
