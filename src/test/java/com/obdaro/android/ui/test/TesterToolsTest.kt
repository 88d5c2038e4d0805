/*
 * Exercises two tester-facing screens after AppStart.served has run the start to the home screen
 * against StandInServer: the tester login with its app search, and the developer options of
 * SettingsActivity. setUp clears the started-activity queue the start left, so each test's
 * nextStartedActivity checks see only what its own taps started, and tearDown stops the server.
 * Views are found by their shown text through AppStart.find and tapped through AppStart.tap, which
 * climbs to the nearest view with a click listener and then lets 500 ms pass.
 */
package com.obdaro.android.ui.test

import android.app.Activity
import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import android.widget.TextView
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import com.google.android.material.textfield.TextInputLayout
import com.newssynergy.farm.R
import com.newssynergy.farm.stubs.server.StandInServer
import com.obdaro.android.data.tester.impl.SharedPreferencesTesterRepository
import com.obdaro.android.tools.data.CacheUtils
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.homescreen.views.activities.HomeScreenActivity
import com.obdaro.android.ui.settings.views.activity.SettingsActivity
import com.obdaro.android.ui.splash.AppStart
import com.obdaro.android.ui.test.view.activity.TesterLoginActivity
import com.obdaro.android.ui.test.view.fragment.AdvancedSettingsFragment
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
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress

/** J66, J68: the tester login with its app switch, and the developer settings, after the app has started. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w411dp-h2400dp") // tall enough that the whole preference list is laid out
class TesterToolsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = AppStart.served(app)
        shadowOf(app).clearNextStartedActivities()
    }

    @After
    fun tearDown() = server.stop()

    private fun Activity.find(text: String, from: View = window.decorView): View? = AppStart.find(from, text)

    private fun Activity.click(text: String) = AppStart.tap(window.decorView, text, 500)

    @Test
    fun aTesterLogsInAndSwitchesToAnAppOfTheAccount() {
        // the tester last ran an app this account does not hold, so the list is offered
        AppStateManager.setAppId(app, "3127")
        val login = Robolectric.buildActivity(TesterLoginActivity::class.java, TesterLoginActivity.newIntent(app)).setup().get()
        AppStart.settle(300)
        val user = login.findViewById<TextInputLayout>(R.id.enter_username_layout)!!
        user.editText!!.setText("tester")
        login.findViewById<TextView>(R.id.enter_password)!!.text = "wrong"
        // A sign-in that matches no app shows its error on the username layout and starts no
        // activity.
        login.click("Sign in")
        assertEquals("No matching apps.", user.error?.toString())
        assertNull(shadowOf(app).nextStartedActivity)

        // With the right password, the login root is hidden and the app search takes its place.
        // Typing Farm and sending IME_ACTION_DONE is expected to switch to 3126, the id the start
        // ran with, and to start the home screen.
        login.findViewById<TextView>(R.id.enter_password)!!.text = "farmtest"
        login.click("Sign in")
        assertEquals(View.GONE, login.findViewById<View>(R.id.login_root)!!.visibility)
        val search = login.findViewById<AutoCompleteTextView>(R.id.enter_app_name)!!
        search.setText("Farm")
        search.onEditorAction(EditorInfo.IME_ACTION_DONE)
        AppStart.settle(300)
        // The choice is read through a separate SharedPreferencesTesterRepository instance rather
        // than from the login screen.
        assertEquals("3126", SharedPreferencesTesterRepository().getCurrentAppId(app))
        assertEquals(HomeScreenActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertTrue(login.isFinishing)
        // the next login screen starts with the account kept
        assertEquals("tester", TesterLoginActivity.getCachedUser(AppStateManager.getSharedPreferences(app)).orNull())
    }

    @Test
    fun developerSettingsDisableAdsSetTheProxyForTheNextStartAndClearTheCache() {
        // SettingType.TEST_APP opens the settings screen on its developer options, whose
        // preference fragment is later looked up in R.id.fragment_container.
        val intent = SettingsActivity.settingsIntent(app, SettingsActivity.SettingType.TEST_APP)
        val screen = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        AppStart.settle(500)
        val prefs = AppStateManager.getSharedPreferences(app)
        // shouldDisableAds reads the shared preferences the Disable ads tap changes: false before
        // the tap, true after it.
        assertFalse(AdvancedSettingsFragment.shouldDisableAds(prefs))
        screen.click("Disable ads")
        assertTrue(AdvancedSettingsFragment.shouldDisableAds(prefs))

        val fragment = screen.supportFragmentManager.findFragmentById(R.id.fragment_container) as PreferenceFragmentCompat
        val useProxy = fragment.findPreference<androidx.preference.SwitchPreference>("PREFS_TESTER_ENABLE_PROXY")!!
        assertFalse(useProxy.isEnabled) // no host and port yet
        // as the text dialogs hand their values over
        fragment.findPreference<EditTextPreference>("PREFS_TESTER_PROXY_HOST")!!.callChangeListener("10.0.2.2")
        // The port goes in as the string 8888, and loadProxy must hand it back as the integer port
        // of an InetSocketAddress.
        fragment.findPreference<EditTextPreference>("PREFS_TESTER_PROXY_PORT")!!.callChangeListener("8888")
        // Settling lets the change listeners' work reach the Use proxy switch, which the test
        // expects to become enabled once both host and port are set.
        AppStart.settle(300)
        assertTrue(useProxy.isEnabled)
        screen.click("Use proxy")
        assertEquals("Proxy enabled, Restart App to see network traffic", ShadowToast.getTextOfLatestToast())
        assertEquals(InetSocketAddress("10.0.2.2", 8888), SharedPreferencesTesterRepository().loadProxy(app)!!.address())

        // A file named entry is written into the network cache directory first, so the Clear
        // network cache tap is checked for deleting real content, not only for showing its toast.
        val cached = File(CacheUtils.getInternalCacheDir(app, "network"), "entry").apply { writeText("old") }
        screen.click("Clear network cache")
        assertFalse(cached.exists())
        assertEquals("Cache cleared", ShadowToast.getTextOfLatestToast())
    }
}
