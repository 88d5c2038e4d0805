/*
 * Runs RouterActivity with one push intent, built from a fixed send instant and a news/local
 * article uri, in two app states. With loading marked complete, opening the push starts the home
 * screen, the category and the article in that order and stores the send instant as the last push
 * opened. Before loading completes it starts only AppLoadingActivity, which carries the router
 * intent back. setUp initialises AppStateManager, and tearDown clears the loading flag so one
 * test's state does not leak into the next.
 */
package com.obdaro.android.ui.utils.activity

import android.app.Application
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import com.obdaro.android.data.push.data.PushType
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.article.views.activities.ArticleStreamActivity
import com.obdaro.android.ui.category.view.activity.ViewCategoryActivity
import com.obdaro.android.ui.homescreen.views.activities.HomeScreenActivity
import com.obdaro.android.ui.splash.view.AppLoadingActivity
import com.obdaro.mlndata.content.uri.MlnNavUri
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.threeten.bp.Instant

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RouterActivityTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * A fixed instant, so the stored last-opened time can be compared exactly.
     */
    private val sentAt = Instant.ofEpochMilli(1_700_000_000_000)
    private val pushIntent = RouterActivity.IntentBuilder(sentAt)
        .setUri(MlnNavUri("news", "local", "guid-1"), "Road closed", null, PushType.NEWS, null, null)
        .resetAppId(false)
        .setOpenFromGroupPush(false)
        .createIntent(context)

    @Before
    fun setUp() = AppStateManager.init(context)

    @After
    fun tearDown() = AppStateManager.setLoadingComplete(false)

    /** The activities started, first one first. */
    private fun started(): List<Intent> =
        generateSequence { shadowOf(context).nextStartedActivity }.toList().reversed()

    @Test
    fun anOpenedPushStacksHomeSectionAndArticleAndMarksAlertsSeen() {
        // Marks loading complete, so the router goes straight to the destination instead of
        // through AppLoadingActivity.
        AppStateManager.setLoadingComplete(true)

        // Only create() runs; the assertions read what it started from the shadow application.
        Robolectric.buildActivity(RouterActivity::class.java, pushIntent).create()

        assertEquals(
            listOf(HomeScreenActivity::class.java, ViewCategoryActivity::class.java, ArticleStreamActivity::class.java)
                .map { it.name },
            started().map { it.component?.className }
        )
        // The instant given to the IntentBuilder comes back from the app's shared preferences, so
        // the open was recorded.
        assertEquals(sentAt, Persistence.getLastPushOpened(AppStateManager.getSharedPreferences(context)))
    }

    @Test
    fun beforeTheAppIsLoadedThePushGoesThroughLoadingAndComesBack() {
        Robolectric.buildActivity(RouterActivity::class.java, pushIntent).create()

        val loading = started().single()
        assertEquals(AppLoadingActivity::class.java.name, loading.component?.className)
        // The loading screen holds the original intent under this extra; its component being
        // RouterActivity means the push is routed again once loading ends.
        val resumed = loading.getParcelableExtra<Intent>("AppLoadingActivity.EXTRA_REFERRING_INTENT")!!
        assertEquals(RouterActivity::class.java.name, resumed.component?.className)
    }
}
