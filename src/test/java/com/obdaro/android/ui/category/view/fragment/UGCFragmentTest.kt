/*
 * Opens ViewCategoryActivity on the news send-story subcategory against a StandInServer from
 * AppStart.served, and checks the UGCFragment inside it. Its launch button must start a chooser
 * that wraps an ACTION_SEND mail to the served address. It must still send exactly that one
 * address after the fragment's view is destroyed and made again by detach and attach. A second
 * UGCFragment, made by newInstance with an empty address, is added to the same activity to check
 * the hidden button and the explanation text.
 */
package com.obdaro.android.ui.category.view.fragment

import android.app.Application
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.newssynergy.farm.R
import com.newssynergy.farm.stubs.server.StandInServer
import com.obdaro.android.ui.category.view.activity.ViewCategoryActivity
import com.obdaro.android.ui.homescreen.views.activities.HomeScreenActivity
import com.obdaro.android.ui.navigation.MlnUriIntents
import com.obdaro.android.ui.splash.AppStart
import com.obdaro.mlndata.content.uri.MlnNavUri
import org.junit.After
import org.junit.Assert.assertArrayEquals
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

/** J36: the send-a-story section writes an e-mail to the served UGC_EMAILS, and offers nothing without an address. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w411dp-h2400dp")
class UGCFragmentTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = AppStart.served(app)
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun sendAStoryMailsTheServedAddressesAndIsHiddenWithoutOne() {
        val uri = MlnNavUri("news", "send-story")
        val section = Robolectric.buildActivity(ViewCategoryActivity::class.java, MlnUriIntents.forSubcategory(app, uri)).setup().get()
        AppStart.settle(1500)
        // single fails unless exactly one UGCFragment is present, and requireView throws if its
        // view has not been created.
        val ugc = section.supportFragmentManager.fragments.filterIsInstance<UGCFragment>().single().requireView()
        assertEquals("Send a story", ugc.findViewById<TextView>(R.id.launch_button)!!.text.toString())
        ugc.findViewById<View>(R.id.launch_button)!!.performClick()
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertArrayEquals(arrayOf("stories@farm.test"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        // The expected subject is the ugc_email_subject string, formatted with the same argument
        // that the explanation check uses below.
        assertEquals(app.getString(R.string.ugc_email_subject, "AgWeb"), mail.getStringExtra(Intent.EXTRA_SUBJECT))

        // the pager's page made again, as after swiping away and back, still mails each address once
        val page = section.supportFragmentManager.fragments.filterIsInstance<UGCFragment>().single()
        // commitNow runs each transaction at once. detach destroys the fragment's view and attach
        // creates a new one, so the button is looked up again through page.requireView.
        section.supportFragmentManager.beginTransaction().detach(page).commitNow()
        section.supportFragmentManager.beginTransaction().attach(page).commitNow()
        page.requireView().findViewById<View>(R.id.launch_button)!!.performClick()
        // assertArrayEquals compares the whole array, so an address added a second time when the
        // view was made again would fail here.
        val again = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertArrayEquals(arrayOf("stories@farm.test"), again.getStringArrayExtra(Intent.EXTRA_EMAIL))

        // with no address set the section explains itself and offers no button
        val none = UGCFragment.newInstance(uri, "")
        // Added into the audio_dash_frame container of the same activity, with commitNow so its
        // view exists for the checks that follow.
        section.supportFragmentManager.beginTransaction().add(R.id.audio_dash_frame, none).commitNow()
        assertEquals(View.GONE, none.requireView().findViewById<View>(R.id.launch_button)!!.visibility)
        assertTrue(none.requireView().findViewById<TextView>(R.id.explanation_view)!!.text.toString() == app.getString(R.string.ugc_shame, "AgWeb"))
    }
}
