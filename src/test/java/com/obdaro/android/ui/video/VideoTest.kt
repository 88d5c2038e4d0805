/*
 * Serves the app from a StandInServer for each test and drives four video screens: the video
 * stream list, the fullscreen viewer, an article with an inline video, and the live subcategory.
 * Each screen is built through Robolectric and settled for 3000 before any check. The helpers walk
 * the whole view tree from the window's decor view, so a check can find views inside any fragment.
 * shows matches a visible TextView by its exact text, and playing gives the uri of the first
 * player set to play when ready.
 */
package com.obdaro.android.ui.video

import android.app.Activity
import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.newssynergy.farm.R
import com.newssynergy.farm.stubs.server.StandInServer
import com.obdaro.android.ui.article.views.activities.ArticleStreamActivity
import com.obdaro.android.ui.category.view.activity.ViewCategoryActivity
import com.obdaro.android.ui.homescreen.views.activities.HomeScreenActivity
import com.obdaro.android.ui.navigation.MlnUriIntents
import com.obdaro.android.ui.splash.AppStart
import com.obdaro.android.ui.video.activities.VideoStreamActivity
import com.obdaro.android.ui.video.activity.FullscreenVideoViewerActivity
import com.obdaro.android.ui.video.fragment.FullscreenVideoFragment
import com.obdaro.android.ui.video.view.VideoPlayerView
import com.obdaro.mlndata.content.uri.MlnNavUri
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import com.obdaro.android.ui.video.interfaces.PlayerActivity

/** J28–J31: the video list, the single-video viewer, an article's inline video and the live stream, played from the stand-in. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w411dp-h2400dp")
class VideoTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = AppStart.served(app)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * setup() takes the activity through create, start, resume and visible; the settle afterwards
     * gives loading time before the caller checks.
     */
    private fun <T : Activity> open(screen: Class<T>, intent: android.content.Intent): T =
        Robolectric.buildActivity(screen, intent).setup().get().also { AppStart.settle(3000) }

    /**
     * Depth-first, parent before children: a view followed by all its descendants, or a
     * one-element list for a view that is not a group.
     */
    private fun views(from: View): List<View> =
        listOf(from) + if (from is ViewGroup) (0 until from.childCount).flatMap { views(from.getChildAt(it)) } else emptyList()

    /**
     * Matches the whole text exactly, and only on views that are shown, so a hidden copy of the
     * title does not count.
     */
    private fun Activity.shows(text: String) = views(window.decorView).any { it is TextView && it.text.toString() == text && it.isShown }

    /** The player on screen and the stream it plays. */
    private fun Activity.playing(): String? = views(window.decorView).filterIsInstance<VideoPlayerView>()
        .mapNotNull { it.player }.firstOrNull { it.playWhenReady }?.currentMediaItem?.localConfiguration?.uri?.toString()

    @Test
    fun theVideoListPlaysItsFirstVideoInline() {
        // The list must show both served titles; each assertion carries its title as the message.
        val list = open(VideoStreamActivity::class.java, MlnUriIntents.forVideoStream(app, MlnNavUri("video", "video")))
        listOf("Watch: new bridge opens to traffic", "Watch: high school band takes state title").forEach { assertTrue(it, list.shows(it)) }
        // the first card plays: its pause button is up, its play button down
        val first = views(list.window.decorView).first { it.id == R.id.constraint_container } as ViewGroup
        // The first constraint_container in tree order is taken as the first card; its pause
        // button shown and its play button hidden means that card's player is playing.
        assertTrue(first.findViewById<View>(R.id.exo_pause)!!.isShown)
        assertTrue(!first.findViewById<View>(R.id.exo_play)!!.isShown)
    }

    @Test
    fun theViewerPlaysTheVideoItsUriNames() {
        val viewer = open(FullscreenVideoViewerActivity::class.java,
            MlnUriIntents.forVideoViewer(app, MlnNavUri("video", "video", "video-3002")))
        // The viewer must play the stream the served data gives for video-3002.
        assertEquals("https://content.farm.test/media/band.m3u8", viewer.playing())
    }

    @Test
    fun anArticlesVideoPlaysInlineAndGoesFullscreenAndBack() {
        val article = open(ArticleStreamActivity::class.java, MlnUriIntents.forArticle(app, MlnNavUri("video", "video", "video-3001")))
        assertTrue(article.shows("Watch: new bridge opens to traffic"))
        // Clicking the visible still starts inline playback; if several stills are shown, the
        // first in tree order is used.
        views(article.window.decorView).first { it.id == R.id.still_image && it.isShown }.performClick()
        AppStart.settle(2000)
        // the still gives way to the playing video (its pause button is up)
        assertTrue(views(article.window.decorView).none { it.id == R.id.still_image && it.isShown })
        // Checks visibility rather than isShown, so the pause button only has to be set visible.
        assertTrue(views(article.window.decorView).any { it.id == R.id.exo_pause && it.visibility == View.VISIBLE })

        // its fullscreen button puts it over the stream, and back returns to the stream
        views(article.window.decorView).first { it.id == R.id.exit_fullscreen }.performClick()
        AppStart.settle(1000)
        // The click on exit_fullscreen above puts a FullscreenVideoFragment in the manager under
        // VIDEO_TAG.
        assertTrue(article.supportFragmentManager.findFragmentByTag(PlayerActivity.VIDEO_TAG) is FullscreenVideoFragment)
        // Back removes the fullscreen fragment rather than closing the article, so the tag then
        // finds nothing.
        article.onBackPressed()
        AppStart.settle(1000)
        assertNull(article.supportFragmentManager.findFragmentByTag(PlayerActivity.VIDEO_TAG))
    }

    @Test
    fun theLiveSectionPlaysItsStream() {
        val live = open(ViewCategoryActivity::class.java, MlnUriIntents.forSubcategory(app, MlnNavUri("video", "live")))
        assertTrue(live.shows("LIVE"))
        // The live section's playing player must be on the live stream uri.
        assertEquals("https://content.farm.test/media/live.m3u8", live.playing())
    }
}
