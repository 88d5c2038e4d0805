package com.obdaro.android.ui.paywall

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.newssynergy.farm.R
import com.newssynergy.farm.stubs.server.StandInServer
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.ui.article.views.activities.ArticleStreamActivity
import com.obdaro.android.ui.homescreen.views.activities.HomeScreenActivity
import com.obdaro.android.ui.navigation.MlnUriIntents
import com.obdaro.android.ui.paywall.view.activity.PaywallLoginActivity
import com.obdaro.android.ui.paywall.view.fragment.PaywallFragment
import com.obdaro.android.ui.readerapp.view.ReaderAppHomeActivity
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
import org.robolectric.shadows.ShadowAlertDialog

/**
 * J20, J21, J25: app 3126's served paywall (MG2 sign-in, two free articles a period, a reader-app
 * landing page) against the stand-in server and its MG2 subscribers.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w411dp-h2400dp")
class PaywallTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = AppStart.served(app)
    }

    @After
    fun tearDown() = server.stop()

    private val paywall get() = MLNSession.getExistingInstance(app).paywall!!

    private fun read(subcategory: String, guid: String): ArticleStreamActivity {
        val intent = MlnUriIntents.forArticle(app, MlnNavUri("news", subcategory, guid))
        val activity = Robolectric.buildActivity(ArticleStreamActivity::class.java, intent).setup().get()
        AppStart.settle(3000)
        return activity
    }

    private fun ArticleStreamActivity.meterText(): String? =
        findViewById<View>(R.id.meter_status)!!.takeIf { it.visibility == View.VISIBLE }
            ?.findViewById<TextView>(R.id.message)?.text?.toString()?.substringBefore(".")

    private fun Activity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    private fun Activity.tap(id: Int): Intent? {
        findViewById<View>(id)!!.performClick()
        AppStart.settle(300)
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun meteredArticlesCountDownUntilThePaywallTakesOverAndItsSignInOpensTheLandingPage() {
        assertTrue(paywall.status.isPaywallEnabled)
        assertEquals("1 of 2 free articles left", read("local", "local-1001").meterText())
        // an unmetered subcategory is not counted and shows no meter
        assertNull(read("top", "top-1101").meterText())
        assertEquals("0 of 2 free articles left", read("local", "local-1002").meterText())
        // an article already counted this period is read again without counting
        read("local", "local-1001")
        assertEquals(2, paywall.status.meterStatus.count)

        val denied = read("local", "local-1003")
        assertNull(denied.meterText())
        val prompt = denied.supportFragmentManager.fragments.filterIsInstance<PaywallFragment>().single().requireView()
        assertEquals("You have read your free stories", prompt.findViewById<TextView>(R.id.meter_title)!!.text.toString())
        prompt.findViewById<View>(R.id.sign_in_button)!!.performClick()
        assertEquals(ReaderAppHomeActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun landingPageShowsTheServedTextsAndOffersSignInAndSignUp() {
        val landing = Robolectric.buildActivity(ReaderAppHomeActivity::class.java, ReaderAppHomeActivity.newIntent(app)).setup().get()
        assertEquals("Read the Farm News", landing.text(R.id._title_text))
        assertEquals("Subscribers read every story", landing.text(R.id._subtitle_text))
        val signUp = landing.tap(R.id.reader_app_activity_sign_up_button)!!
        assertEquals(Intent.ACTION_VIEW, signUp.action)
        assertEquals(Uri.parse("https://content.farm.test/pages/subscribe.html"), signUp.data)
        assertEquals(PaywallLoginActivity::class.java.name, landing.tap(R.id.reader_app_activity_sing_in_button)!!.component?.className)
        assertTrue(landing.isFinishing)
    }

    @Test
    fun subscriberSignsInWithTheServedLoginAndThenReadsPastTheMeter() {
        val login = Robolectric.buildActivity(PaywallLoginActivity::class.java, PaywallLoginActivity.newIntent(app)).setup().get()
        AppStart.settle(500)
        fun signIn(user: String, password: String) {
            login.findViewById<TextView>(R.id.username)!!.text = user
            login.findViewById<TextView>(R.id.password)!!.text = password
            login.findViewById<View>(R.id.login_button)!!.performClick()
            AppStart.settle(2000)
        }
        assertEquals("Log in", login.text(R.id.login_button))

        signIn("reader@farm.test", "wrong")
        assertEquals("Check your e-mail and password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        assertFalse(login.isFinishing)
        assertFalse(paywall.status.isUserAuthorized)

        signIn("reader@farm.test", "harvest-2026")
        assertTrue(login.isFinishing)
        assertTrue(paywall.status.isUserAuthorized)
        listOf("local-1001", "local-1002", "local-1003").forEach { assertNull(it, read("local", it).meterText()) }
        assertEquals(0, paywall.status.meterStatus.count)
    }
}
