/*
 * Opens GalleryActivity and ImageViewerActivity under Robolectric against a StandInServer from
 * AppStart.served. open builds any activity class from an intent, runs setup and calls
 * AppStart.settle(2000) before returning it. views flattens the decor view depth-first, and texts
 * keeps the strings of shown TextViews, which the tests compare with the served gallery's titles
 * and captions. A click on a cell's image is followed to the viewer intent, which the test then
 * builds itself, because Robolectric only records a started activity and does not launch it.
 */
package com.obdaro.android.ui.gallery.views

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.newssynergy.farm.R
import com.newssynergy.farm.stubs.server.StandInServer
import com.obdaro.android.ui.homescreen.views.activities.HomeScreenActivity
import com.obdaro.android.ui.navigation.MlnUriIntents
import com.obdaro.android.ui.splash.AppStart
import com.obdaro.mlndata.content.uri.MlnNavUri
import org.junit.After
import org.junit.Assert.assertEquals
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

/** J26, J27: the photo gallery of the served slideshow and the image viewer its cells open. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w411dp-h2400dp")
class GalleryTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = AppStart.served(app)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Generic over the activity class, so the same helper builds both screens; also returns the
     * activity after the settle call.
     */
    private fun <T : Activity> open(screen: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(screen, intent).setup().get().also { AppStart.settle(2000) }

    private fun views(from: View): List<View> =
        listOf(from) + if (from is ViewGroup) (0 until from.childCount).flatMap { views(from.getChildAt(it)) } else emptyList()

    /**
     * TextViews whose isShown is false are dropped, and that includes any view under a hidden
     * parent.
     */
    private fun Activity.texts() = views(window.decorView).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }

    @Test
    fun theGalleryShowsEachPhotoAndACellOpensItInTheViewer() {
        val gallery = open(GalleryActivity::class.java, MlnUriIntents.forGallery(app, MlnNavUri("photos", "gallery")))
        // containsAll ignores order and extra texts, so other labels on the screen do not fail the
        // check.
        assertTrue(gallery.texts().containsAll(listOf("County fair in pictures", "3 photos", "Blue ribbon winners", "Sunrise over the prairie", "Fog")))

        // The caption's parent is taken as the cell, and the image is looked up within that cell
        // so the click lands on this photo.
        val cell = views(gallery.window.decorView).first { it is TextView && it.text.toString() == "Blue ribbon winners" }.parent as ViewGroup
        cell.findViewById<View>(R.id.image)!!.performClick()
        val viewerIntent = shadowOf(app).nextStartedActivity
        assertEquals(ImageViewerActivity::class.java.name, viewerIntent.component?.className)
        // The recorded intent is built into a viewer here, and its texts must include the caption
        // and the credit.
        val viewer = open(ImageViewerActivity::class.java, viewerIntent)
        assertTrue(viewer.texts().containsAll(listOf("Blue ribbon winners", "A. Photographer")))
    }

    @Test
    fun theViewerLoadsAnArticlesImageAndAGalleryWithoutItsSectionCloses() {
        // from a uri alone the viewer fetches the article and shows its image's caption
        val viewer = open(ImageViewerActivity::class.java, MlnUriIntents.forImageViewer(app, MlnNavUri("photos", "gallery", "gallery-2002")))
        // The message argument is the whole text list, reported if neither the caption fragment
        // nor the exact text Dawn is found.
        assertTrue(viewer.texts().toString(), viewer.texts().any { it.contains("Readers sent in their best sunrise photos") || it == "Dawn" })
        // a gallery whose section is not served finishes at once
        assertTrue(open(GalleryActivity::class.java, MlnUriIntents.forGallery(app, MlnNavUri("photos", "nowhere"))).isFinishing)
    }
}
