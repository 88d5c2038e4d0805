package com.obdaro.android.ui.settings

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.AutoCompleteTextView
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.semantics.SemanticsActions
import com.google.android.material.textfield.TextInputLayout
import com.newssynergy.farm.R
import com.newssynergy.farm.stubs.server.StandInServer
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.homescreen.views.activities.HomeScreenActivity
import com.obdaro.android.ui.settings.views.activity.CcpaActivity
import com.obdaro.android.ui.settings.views.activity.SettingsActivity
import com.obdaro.android.ui.splash.AppStart
import com.obdaro.android.ui.test.view.activity.DebugActivity
import com.obdaro.android.ui.video.ExoUtils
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowToast

/** J52–J59: the settings screen the home toolbar opens, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w411dp-h2400dp") // tall enough that the whole list is laid out
class SettingsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var server: StandInServer
    private lateinit var screen: ActivityController<SettingsActivity>

    @Before
    fun setUp() {
        server = AppStart.served(app)
    }

    /** Drops AppCompat's list of the screens it recreates in a new mode, which outlives each test. */
    private fun forgetScreens() = (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates")
        .apply { isAccessible = true }.get(null) as MutableCollection<*>).clear()

    @After
    fun tearDown() {
        // Compose's main dispatcher outlives the test: work it still has pending when the looper is reset stalls it for good
        AppStart.settle(500)
        server.stop()
        forgetScreens()
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    /** The settings screen as the home toolbar's settings button opens it. */
    private fun open() {
        screen = Robolectric.buildActivity(SettingsActivity::class.java, SettingsActivity.getLaunchIntent(app)).setup()
        shown("App version") // the last row
        shadowOf(app).clearNextStartedActivities()
    }

    /** The rows on screen, each as its texts, the open dialog's first. */
    private fun rows() = AppStart.composeNodes(screen.get())

    /** The texts of the row whose first text is [title], once it shows within [ms], or null. */
    private fun shown(title: String, ms: Long = 15_000): List<String>? {
        AppStart.until(ms) { rows().any { it.first.first() == title } }
        return rows().firstOrNull { it.first.first() == title }?.first
    }

    /** Taps the row or button whose first text is [title] and returns what it started, if anything. */
    private fun tap(title: String, wait: Long = 300): Intent? {
        shown(title)
        val node = rows().firstOrNull { it.first.first() == title }?.second ?: throw AssertionError("'$title' is not shown")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        AppStart.settle(wait)
        return shadowOf(app).nextStartedActivity
    }

    private fun Activity.find(text: String, from: View = window.decorView): View? = AppStart.find(from, text)

    private fun Activity.click(text: String) = AppStart.tap(window.decorView, text, 300)

    @Test
    fun theScreenListsItsRowsAndTheChosenAppearanceAndAutoPlayAreKept() {
        open()
        // CCPA is live for app 3126, so privacy controls are listed; debug rows wait for debug mode
        assertEquals(listOf("Display", "Auto-play videos", "Weather units", "Help", "Privacy controls", "Privacy policy", "App version"),
            rows().map { it.first.first() }.filter { it != "Settings" })
        assertEquals(listOf("App version", "v5.12.19"), shown("App version"))

        assertNull(tap("Display"))
        tap("Dark")
        // AppCompat recreates the screens it holds in the new mode (here also the finished ones of the start and
        // of earlier tests, and Robolectric's recreate fails on them): the reopened screen below shows the mode.
        forgetScreens()
        tap("OK")
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        tap("Auto-play videos")
        tap("Disabled")
        tap("OK")
        assertFalse(ExoUtils.getAutoPlay(app))

        open()
        assertEquals(listOf("Display", "Dark"), shown("Display"))
        assertEquals(listOf("Auto-play videos", "Disabled"), shown("Auto-play videos"))
    }

    @Test
    fun helpAndThePrivacyPolicyOpenTheServedPages() {
        open()
        val help = tap("Help")!!
        assertEquals(Intent.ACTION_VIEW, help.action)
        assertEquals(Uri.parse("https://content.farm.test/pages/support.html"), help.data)

        // CCPA is live and no outside provider decides, so the policy opens in the app's own page
        val policyIntent = tap("Privacy policy")!!
        assertEquals(CcpaActivity::class.java.name, policyIntent.component?.className)
        val policy = Robolectric.buildActivity(CcpaActivity::class.java, policyIntent).setup().get()
        AppStart.settle(500)
        val web = policy.findViewById<WebView>(R.id.webView)
        assertEquals("https://content.farm.test/pages/privacy.html", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun trackingCanBeTurnedOffAndADataRequestNeedsTheWholeForm() {
        open()
        val controls = Robolectric.buildActivity(CcpaActivity::class.java, tap("Privacy controls")).setup().get()
        AppStart.settle(500)
        assertEquals("Privacy Controls", controls.supportActionBar!!.title)
        assertTrue(CookieManager.getInstance().acceptCookie())
        controls.click("Allow tracking")
        assertFalse(CookieManager.getInstance().acceptCookie())
        assertFalse(AppStateManager.getSharedPreferences(app).getBoolean("PREFS_CCPA_CAN_TRACK", true))

        controls.click("Request my data")
        assertEquals("Privacy Request", controls.supportActionBar!!.title)
        fun field(id: Int) = controls.findViewById<TextInputLayout>(id)!!.editText!!
        field(R.id.fname).setText("Ada")
        field(R.id.lname).setText("Lovelace")
        field(R.id.email).setText("ada@example.com")
        controls.click("Send request") // no state chosen yet
        assertEquals("Must select a state", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)

        val state = field(R.id.state_selector) as AutoCompleteTextView
        state.onItemClickListener.onItemClick(null, null, 5, 5) // the dropdown's sixth state
        controls.click("Send request") // no request type chosen yet
        AppStart.settle(1000)
        assertEquals("Must select a request type", ShadowToast.getTextOfLatestToast())
        controls.findViewById<RadioButton>(R.id.request_delete)!!.isChecked = true
        controls.click("Send request")
        AppStart.settle(1000)
        val chooser = shadowOf(controls).nextStartedActivityForResult.intent
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals(listOf("privacy-3126@farm.test"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        val body = mail.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(body, body.contains("I would like to delete my data.") && body.contains("Name: Ada Lovelace")
            && body.contains("State: " + app.resources.getStringArray(R.array.us_states)[5])
            && body.contains("Google Analytics ID: " + AppStateManager.getUUID(app)))
    }

    @Test
    fun sevenTapsOnTheVersionOpenDebugModeItsScreenAndFeedbackWithLogs() {
        open()
        repeat(4) { tap("App version", 50) }
        assertNull(shown("Debug menu", 0))
        tap("App version")
        assertTrue(shown("Entering debug mode: 2 taps left") != null) // counts down from the fifth tap
        tap("App version")
        tap("App version")
        assertTrue(shown("Enable debug mode") != null)
        assertTrue(shown("Debug menu") != null && shown("Send feedback") != null)

        val debugIntent = tap("Debug menu")!!
        assertEquals(DebugActivity::class.java.name, debugIntent.component?.className)
        val debug = Robolectric.buildActivity(DebugActivity::class.java, debugIntent).setup().get()
        debug.findViewById<Switch>(R.id.debug_enabled_switch)!!.isChecked = true
        debug.findViewById<Switch>(R.id.webview_debug_switch)!!.isChecked = true
        assertTrue(MLNSession.getExistingInstance(app).inDebugMode())
        assertTrue(AppStateManager.webViewDebugEnabled)

        val chooser = tap("Send feedback", 3000)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf("help@farm.test"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        val logs = mail.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.newssynergy.farm.fileprovider", logs.authority)
        val text = app.contentResolver.openInputStream(logs)!!.bufferedReader().readText()
        assertTrue(text, text.contains("] PIDS [") && text.contains("] LOGS ["))
    }
}
