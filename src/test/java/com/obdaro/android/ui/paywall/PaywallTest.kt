/*
 * Checks the paywall flows under Robolectric: the article meter, the reader-app landing page and
 * four sign-in paths, each against a StandInServer picked by app ID through AppStart.served.
 * Articles are opened in ArticleStreamActivity and the meter is read from its banner. Sign-ins
 * type into views, submit a web form over HTTP, press Compose semantics nodes, or complete the
 * Auth0 callback directly. Each refusal is read from a dialog or from on-screen text; then
 * server.entitle makes the reader a subscriber, and the same sign-in must close the login screen
 * before readsPastTheMeter confirms nothing is counted.
 */
package com.obdaro.android.ui.paywall

import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import com.auth0.android.authentication.AuthenticationException
import com.auth0.android.callback.Callback
import com.auth0.android.provider.AuthenticationActivity
import com.auth0.android.provider.WebAuthProvider
import com.auth0.android.result.Credentials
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowAlertDialog
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Base64
import java.util.Date

/**
 * J20–J25: the served paywalls against the stand-in server. App 3126 has MG2 sign-in, two free articles a period and a
 * reader-app landing page; the apps the tester switch reaches have Piano VX (3128), Recurly (3129) and MG2 behind Auth0
 * (3130). The stand-ins know the reader but hold no subscriber: each sign-in is refused until the test makes the reader one.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w411dp-h2400dp")
class PaywallTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Set by start, which every test calls first; tearDown reads it, so a test that skipped start
     * would fail there on the uninitialized property.
     */
    private lateinit var server: StandInServer

    private fun start(appId: String = "3126") {
        server = AppStart.served(app, appId)
    }

    @After
    fun tearDown() {
        AppStart.settle(500) // as SettingsTest's: Compose's main dispatcher outlives the test
        server.stop()
    }

    /**
     * Fetched anew on each access from the existing session; the !! fails if the session has no
     * paywall.
     */
    private val paywall get() = MLNSession.getExistingInstance(app).paywall!!

    /**
     * Opens one article by its nav URI and settles three seconds, so the meter and any paywall
     * have settled before the caller looks.
     */
    private fun read(subcategory: String, guid: String): ArticleStreamActivity {
        val intent = MlnUriIntents.forArticle(app, MlnNavUri("news", subcategory, guid))
        val activity = Robolectric.buildActivity(ArticleStreamActivity::class.java, intent).setup().get()
        AppStart.settle(3000)
        return activity
    }

    /**
     * Returns null when the meter banner is not visible; otherwise it returns the message up to
     * its first period, so the asserted strings such as '1 of 2 free articles left' compare
     * without the rest of the message.
     */
    private fun ArticleStreamActivity.meterText(): String? =
        findViewById<View>(R.id.meter_status)!!.takeIf { it.visibility == View.VISIBLE }
            ?.findViewById<TextView>(R.id.message)?.text?.toString()?.substringBefore(".")

    private fun Activity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /**
     * Clicks the view, settles, and returns the next activity the app started, or null if none was
     * started.
     */
    private fun Activity.tap(id: Int): Intent? {
        findViewById<View>(id)!!.performClick()
        AppStart.settle(300)
        return shadowOf(app).nextStartedActivity
    }

    /** The login screen as the sign-in of the paywall's prompt or landing page opens it. */
    private fun openLogin(): ActivityController<PaywallLoginActivity> =
        Robolectric.buildActivity(PaywallLoginActivity::class.java, PaywallLoginActivity.newIntent(app)).setup().also { AppStart.settle(500) }

    /** Until the login screen has answered: closed, or showing an alert dialog. */
    private fun answered(login: PaywallLoginActivity) =
        AppStart.until(30_000) { login.isFinishing || ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }

    /** The message of the showing alert dialog, which is then closed with its button. */
    private fun dialogMessage(): String {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()!!
        assertTrue(dialog.isShowing)
        val message = shadowOf(dialog).message.toString()
        // The positive button dismisses the dialog, so the isShowing check in answered turns true
        // again only when a new dialog appears.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppStart.settle(300)
        return message
    }

    /** Signed in: the reader opens more metered articles than the meter allows and none is counted. */
    private fun readsPastTheMeter() {
        assertTrue(paywall.status.isUserAuthorized)
        listOf("local-1001", "local-1002", "local-1003").forEach { assertNull(it, read("local", it).meterText()) }
        // The count stays at zero, showing that none of the three signed-in reads was counted.
        assertEquals(0, paywall.status.meterStatus.count)
    }

    @Test
    fun meteredArticlesCountDownUntilThePaywallTakesOverAndItsSignInOpensTheLandingPage() {
        start()
        assertTrue(paywall.status.isPaywallEnabled)
        // The first metered read leaves 1 of the 2 free articles.
        assertEquals("1 of 2 free articles left", read("local", "local-1001").meterText())
        // an unmetered subcategory is not counted and shows no meter
        assertNull(read("top", "top-1101").meterText())
        assertEquals("0 of 2 free articles left", read("local", "local-1002").meterText())
        // an article already counted this period is read again without counting
        read("local", "local-1001")
        // Two distinct metered articles were counted; the unmetered article and the re-read added
        // nothing.
        assertEquals(2, paywall.status.meterStatus.count)

        val denied = read("local", "local-1003")
        assertNull(denied.meterText())
        // A third distinct metered article is past the limit of two, so no meter is shown and
        // exactly one PaywallFragment is present; single() fails on none or on several.
        val prompt = denied.supportFragmentManager.fragments.filterIsInstance<PaywallFragment>().single().requireView()
        assertEquals("You have read your free stories", prompt.findViewById<TextView>(R.id.meter_title)!!.text.toString())
        prompt.findViewById<View>(R.id.sign_in_button)!!.performClick()
        // Sign-in from the prompt opens the landing page, not the login screen.
        assertEquals(ReaderAppHomeActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun landingPageShowsTheServedTextsAndOffersSignInAndSignUp() {
        start()
        val landing = Robolectric.buildActivity(ReaderAppHomeActivity::class.java, ReaderAppHomeActivity.newIntent(app)).setup().get()
        assertEquals("Read the Farm News", landing.text(R.id._title_text))
        assertEquals("Subscribers read every story", landing.text(R.id._subtitle_text))
        // Sign up opens the served subscribe page through ACTION_VIEW.
        val signUp = landing.tap(R.id.reader_app_activity_sign_up_button)!!
        assertEquals(Intent.ACTION_VIEW, signUp.action)
        assertEquals(Uri.parse("https://content.farm.test/pages/subscribe.html"), signUp.data)
        assertEquals(PaywallLoginActivity::class.java.name, landing.tap(R.id.reader_app_activity_sing_in_button)!!.component?.className)
        // Moving on to sign-in finishes the landing page.
        assertTrue(landing.isFinishing)
    }

    @Test
    fun mg2RefusesAWrongPasswordAndAReaderWithoutEntitlementAndAdmitsTheSubscriber() {
        start()
        val login = openLogin().get()
        // Fills both fields, submits, and waits until the screen either finishes or shows a
        // dialog.
        fun signIn(password: String) {
            login.findViewById<TextView>(R.id.username)!!.text = "reader@farm.test"
            login.findViewById<TextView>(R.id.password)!!.text = password
            login.findViewById<View>(R.id.login_button)!!.performClick()
            answered(login)
        }
        assertEquals("Log in", login.text(R.id.login_button))

        signIn("wrong")
        assertEquals("Check your e-mail and password", dialogMessage())
        signIn("harvest-2026")
        // The correct password gets the same refusal while the reader has no entitlement.
        assertEquals("Check your e-mail and password", dialogMessage())
        assertFalse(login.isFinishing)
        assertFalse(paywall.status.isUserAuthorized)

        server.entitle("reader@farm.test", "FARM-DIGITAL")
        signIn("harvest-2026")
        assertTrue(login.isFinishing)
        readsPastTheMeter()
    }

    /** What a browser on the sign-in page at [page] does when the reader sends its form: the address it is redirected to. */
    private fun sendSignInForm(page: String, email: String, password: String): String {
        // Takes the first GET form's action and every hidden input from the page, then adds the
        // e-mail and password. It builds action?name=value&… resolved against the page URL, with
        // values URL-encoded but names left as they are. Redirects are not followed, so the
        // Location header is returned; it is null when there is none.
        val html = URL(page).readText()
        val action = Regex("<form method=\"get\" action=\"([^\"]+)\"").find(html)!!.groupValues[1]
        val fields = Regex("<input type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\"").findAll(html)
            .map { it.groupValues[1] to it.groupValues[2] } + sequenceOf("email" to email, "password" to password)
        val send = URL(URL(page), action + "?" + fields.joinToString("&") { (name, value) -> name + "=" + URLEncoder.encode(value, "UTF-8") })
            .openConnection() as HttpURLConnection
        send.instanceFollowRedirects = false
        return send.getHeaderField("Location")
    }

    @Test
    fun pianoExchangesTheCodeOfTheSignInRedirectAndAdmitsOnlyWhenTheAccessCheckGrantsIt() {
        start("3128")
        val login = openLogin().get()
        val web = login.findViewById<WebView>(R.id.paywall_login_webview)!!
        val page = shadowOf(web).lastLoadedUrl
        // Confirms the login WebView loaded the provider's sign-in page, which sendSignInForm then
        // fetches directly.
        assertEquals("id.piano.io", Uri.parse(page).host)
        fun signIn() {
            val redirect = sendSignInForm(page, "reader@farm.test", "harvest-2026")
            // the redirect to the app's redirect host is caught, not loaded
            assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, redirect))
            answered(login)
        }

        signIn()
        // The sign-in reaches the access check, which refuses it, so the screen stays open and the
        // reader is not authorized.
        assertEquals("This account has no digital subscription", dialogMessage())
        assertFalse(login.isFinishing)
        assertFalse(paywall.status.isUserAuthorized)

        server.entitle("reader@farm.test", "RFARMDIGITAL")
        signIn()
        assertTrue(login.isFinishing)
        readsPastTheMeter()
    }

    @Test
    fun recurlyRefusesAWrongPasswordAndAnAccountWithoutThePlanAndAdmitsTheSubscriber() {
        start("3129")
        val screen = openLogin()
        val login = screen.get()
        // Each node pairs its texts with its semantics node; the list is read fresh on every call,
        // so each search sees the current screen.
        fun nodes() = AppStart.composeNodes(login)
        fun texts() = nodes().flatMap { it.first }
        fun press(text: String) {
            // Runs the OnClick action of the first node that shows the text and is clickable, as a
            // tap would.
            nodes().first { text in it.first && SemanticsActions.OnClick in it.second.config }.second.config[SemanticsActions.OnClick].action!!()
            AppStart.settle(300)
        }
        /** Signs in and waits for the screen's [answer]. */
        fun signIn(password: String, answer: () -> Boolean) {
            // Nodes with SetText are the input fields, and they are told apart by their label
            // text.
            val fields = nodes().filter { SemanticsActions.SetText in it.second.config }
            fields.first { "Email" in it.first }.second.config[SemanticsActions.SetText].action!!(AnnotatedString("reader@farm.test"))
            fields.first { "Password" in it.first }.second.config[SemanticsActions.SetText].action!!(AnnotatedString(password))
            AppStart.settle(300)
            press("Sign in")
            // Waits up to 30 s for the given answer, then asserts it, so a timeout fails here.
            AppStart.until(30_000, answer)
            assertTrue(answer())
        }

        signIn("wrong") { "Email or password is incorrect." in texts() }
        signIn("harvest-2026") { "Your account does not include access to this content." in texts() }
        // Dismisses the entitlement message before checking that the screen stayed open.
        press("OK")
        assertFalse(login.isFinishing)
        assertFalse(paywall.status.isUserAuthorized)

        server.entitle("reader@farm.test", "farm-digital")
        signIn("harvest-2026") { login.isFinishing }
        // gone, as Android destroys a finished activity (its spinner would otherwise ask for frames into the next tests)
        screen.pause().stop().destroy()
        readsPastTheMeter()
    }

    /** What Auth0 hands back once the reader has signed in in the browser: credentials whose ID token names [subject]. */
    private fun auth0SignsIn(subject: String) {
        // Builds a JWT-shaped string: a header and a payload in URL-safe Base64 without padding,
        // plus a literal signature part, so the subject can be read from the payload.
        fun base64(json: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray())
        val idToken = base64("{\"alg\":\"RS256\",\"typ\":\"JWT\"}") + "." + base64("{\"sub\":\"$subject\"}") + ".signature"
        // Reaches WebAuthProvider's private static manager and its pending callback by reflection;
        // the !! fails if no web login has been started.
        val manager = WebAuthProvider::class.java.getDeclaredField("managerInstance").apply { isAccessible = true }.get(null)!!
        @Suppress("UNCHECKED_CAST")
        val callback = manager.javaClass.getDeclaredField("callback").apply { isAccessible = true }.get(manager)
            as Callback<Credentials, AuthenticationException>
        // Completes the pending login with credentials that expire 3,600,000 ms, one hour, from
        // now.
        callback.onSuccess(Credentials(idToken, "access", "Bearer", null, Date(System.currentTimeMillis() + 3_600_000), "openid profile"))
    }

    @Test
    fun auth0HandsTheLoginToTheBrowserAndMg2AdmitsTheCredentialsSubjectOnlyOnceEntitled() {
        start("3130")
        // a browser is installed, as on a device
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com")),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.chrome"; name = "Main" } })
        val login = openLogin().get()
        fun handedToTheBrowser() {
            val handOff = shadowOf(app).nextStartedActivity
            assertEquals(AuthenticationActivity::class.java.name, handOff.component?.className)
            // The authorize URI travels in the hand-off's extra; with its query cleared, it must
            // equal the fixed authorize endpoint.
            val authorize = handOff.getParcelableExtra<Uri>("com.auth0.android.EXTRA_AUTHORIZE_URI")!!
            assertEquals("https://not_specified/authorize", authorize.buildUpon().clearQuery().build().toString())
        }
        handedToTheBrowser()

        auth0SignsIn("CR-1001")
        answered(login)
        // the entitlement error's OK starts the login again
        assertEquals("This account has no digital subscription", dialogMessage())
        // After the dialog's OK, a new hand-off to the browser is expected.
        handedToTheBrowser()
        assertFalse(paywall.status.isUserAuthorized)

        // Once the reader is entitled, credentials naming the same subject close the login screen.
        server.entitle("reader@farm.test", "FARM-DIGITAL")
        auth0SignsIn("CR-1001")
        answered(login)
        assertTrue(login.isFinishing)
        readsPastTheMeter()
    }
}
