package com.obdaro.android.ui.splash

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.newssynergy.farm.stubs.server.StandInServer
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.homescreen.views.activities.HomeScreenActivity
import com.obdaro.android.ui.onboarding.views.AppPreferences
import com.obdaro.android.ui.splash.view.AppLoadingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The app's start as a device runs it, for the tests that begin behind it. */
object AppStart {

    /** The loading screen of the last start, which answers the screens it starts for a result. */
    lateinit var loading: AppLoadingActivity
        private set

    /**
     * As in a new process on a device: nothing loaded, the manifest's providers exist, and frames come at a display's pace.
     * Unless [welcomed] is false, the warm welcome is over, as a finished onboarding records it, so the start goes home.
     */
    fun prepare(app: Application, welcomed: Boolean = true) {
        if (welcomed) AppPreferences.setLastOnboardedTime(app, System.currentTimeMillis())
        AppStateManager.setLoadingComplete(false)
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA)
            .providers?.forEach {
                val provider = Class.forName(it.name).getDeclaredConstructor().newInstance() as ContentProvider
                provider.attachInfo(app, it)
                ShadowContentResolver.registerProviderInternal(it.authority, provider)
            }
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    }

    /** The launcher's stale-state guard sends the start to loading, which ends by starting [next]. */
    fun fromLauncher(app: Application, next: Class<*>): Intent {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val home = Robolectric.buildActivity(HomeScreenActivity::class.java, launcher).setup()
        assertTrue(home.get().isFinishing)
        val loading = shadowOf(app).nextStartedActivity
        assertEquals(AppLoadingActivity::class.java.name, loading.component?.className)
        this.loading = Robolectric.buildActivity(AppLoadingActivity::class.java, loading).setup().get()
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            settle(25)
            val started = shadowOf(app).nextStartedActivity
            if (started != null) {
                assertEquals(next.name, started.component?.className)
                return started
            }
        }
        throw AssertionError("loading started nothing")
    }

    /** The text view showing exactly [text] at or under [from], or null. */
    fun find(from: View, text: String): View? {
        if (from is TextView && from.text.toString() == text) return from
        if (from is ViewGroup) for (i in 0 until from.childCount) find(from.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Taps what shows [text] under [root], once it shows, as a finger on it would (its nearest clickable view), then lets [ms] pass. */
    fun tap(root: View, text: String, ms: Long) {
        until { find(root, text) != null }
        var view = find(root, text) ?: throw AssertionError("'$text' is not shown")
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
        settle(ms)
    }

    /**
     * [prepare], then the stand-in server up and the start run to the home screen of app 3126, or of [appId] as the tester
     * app switch leaves it; the caller stops the server.
     */
    fun served(app: Application, appId: String = "3126"): StandInServer {
        prepare(app)
        AppStateManager.setAppId(app, appId)
        val server = StandInServer.start(443, 80)
        try {
            fromLauncher(app, HomeScreenActivity::class.java)
        } catch (e: Throwable) {
            server.stop()
            throw e
        }
        return server
    }

    /**
     * The Compose nodes shown in [screen] and in the dialog showing over it, the dialog's first, merged as a screen reader
     * sees them, each with its texts.
     */
    fun composeNodes(screen: Activity): List<Pair<List<String>, SemanticsNode>> {
        fun roots(from: View): List<ViewRootForTest> =
            (if (from is ViewRootForTest) listOf(from) else emptyList<ViewRootForTest>()) +
                (if (from is ViewGroup) (0 until from.childCount).flatMap { roots(from.getChildAt(it)) } else emptyList())
        val windows = listOfNotNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView,
            screen.window.decorView)
        return windows.flatMap { roots(it) }.flatMap { it.semanticsOwner.getAllSemanticsNodes(true) }
            .mapNotNull { n -> n.config.getOrNull(SemanticsProperties.Text)?.let { t -> t.map { it.text } to n } }
    }

    /** [web]'s client decides on [url] as on a tap on a link in its page (a page's signals come so); whether it took it. */
    fun link(web: WebView, url: String): Boolean = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })

    /** Lets the app run until [done] holds or [ms] have passed, as a busy machine may take long; whether it held. */
    fun until(ms: Long = 15_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            settle(25)
        }
        return true
    }

    /** Lets the main looper and the app's background work run for [ms]. */
    fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
            Thread.sleep(25)
        } while (System.currentTimeMillis() < end)
    }
}
