/*
 * Feeds RemoteMessages straight into NcmFirebaseListenerService.onMessageReceived and reads the
 * posted notifications from the NotificationManager shadow. setUp initialises the app state and
 * stores push as enabled for app 3126 before the service is built. A news push for 3126 yields a
 * child notification and a group summary, and each opens RouterActivity with the right extras. A
 * push carrying another app id posts nothing.
 */
package com.obdaro.android.data.push

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.google.firebase.messaging.RemoteMessage
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.push.MLNReceiver
import com.obdaro.android.ui.utils.activity.RouterActivity
import com.obdaro.mlndata.content.uri.MlnNavUri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NcmFirebaseListenerServiceTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read sees notifications posted since the last one.
     */
    private val notifications
        get() = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
    /**
     * Used both for the message's url and as the extra the notification must carry.
     */
    private val article = MlnNavUri("news", "local", "guid-1")
    private lateinit var service: NcmFirebaseListenerService

    @Before
    fun setUp() {
        AppStateManager.init(context)
        // The user has push on for app 3126.
        context.getSharedPreferences("com.obdaro.android.mln.ChannelRepos.DEFAULT_REPOS", Context.MODE_PRIVATE)
            .edit().putString("MAIN_STORE3126", """{"pushEnabled":true}""").commit()
        service = Robolectric.setupService(NcmFirebaseListenerService::class.java)
    }

    /**
     * The "message" JSON gives the title that becomes the notification text; "attrs" carries the
     * app id that decides whether it is shown.
     */
    private fun receive(appId: String) = service.onMessageReceived(
        RemoteMessage.Builder("sender@fcm.googleapis.com")
            .addData("message", """{"title":"Road closed downtown"}""")
            .addData("attrs", """{"uuid":"u-1","app_id":"$appId","type":"news","url":"${article.asStringUrl()}"}""")
            .build()
    )

    @Test
    fun aNewsPushIsShownAndOpensItsArticleThroughTheRouter() {
        receive("3126")

        // The group-summary flag separates the child from the summary; single asserts there is
        // exactly one child.
        val child = notifications.single { (it.flags and Notification.FLAG_GROUP_SUMMARY) == 0 }
        assertEquals("Road closed downtown", child.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val open = shadowOf(child.contentIntent).savedIntent
        assertEquals(RouterActivity::class.java.name, open.component?.className)
        assertEquals(article, open.getSerializableExtra("RouterActivity.EXTRA_URI"))
        // Dismissing the child goes to MLNReceiver.
        assertEquals(MLNReceiver::class.java.name, shadowOf(child.deleteIntent).savedIntent.component?.className)
        // The group summary opens the alerts inbox.
        val summary = notifications.single { (it.flags and Notification.FLAG_GROUP_SUMMARY) != 0 }
        assertEquals(true, shadowOf(summary.contentIntent).savedIntent.getBooleanExtra("RouterActivity.EXTRA_GROUP_PUSH", false))
    }

    @Test
    fun aPushForAnotherAppIsIgnored() {
        receive("9999")

        // Not even a group summary is posted for app id 9999.
        assertTrue(notifications.isEmpty())
    }
}
