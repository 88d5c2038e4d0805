/*
 * Checks under Robolectric that a push handed to NcmFirebaseListenerService is posted as one child
 * notification plus one group summary, and that firing the child's delete intent leaves no summary
 * posted. The test initialises AppStateManager, writes a shared-preferences entry with pushEnabled
 * true, passes the service a built RemoteMessage, and then counts the posted notifications through
 * the shadow NotificationManager before and after the dismissal.
 */
package com.obdaro.android.ui.push

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import com.obdaro.android.data.push.NcmFirebaseListenerService
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.mlndata.content.uri.MlnNavUri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J47: dismissing a shown push clears the group summary it was posted under. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MLNReceiverTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored value, so each count reads what is posted at that moment, not
     * a list taken earlier.
     */
    private val notifications
        get() = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Test
    fun dismissingAPushClearsItsGroupSummary() {
        AppStateManager.init(context)
        // The key ends in 3126, the same app_id the message's attrs carry below, and commit writes
        // it before the service runs.
        context.getSharedPreferences("com.obdaro.android.mln.ChannelRepos.DEFAULT_REPOS", Context.MODE_PRIVATE)
            .edit().putString("MAIN_STORE3126", """{"pushEnabled":true}""").commit()
        Robolectric.setupService(NcmFirebaseListenerService::class.java).onMessageReceived(
            RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("message", """{"title":"Road closed downtown"}""")
                .addData("attrs", """{"uuid":"u-1","app_id":"3126","type":"news","url":"${MlnNavUri("news", "local", "guid-1").asStringUrl()}"}""")
                .build()
        )
        // single throws unless exactly one non-summary notification exists, so a duplicate child
        // fails the test here.
        val child = notifications.single { (it.flags and Notification.FLAG_GROUP_SUMMARY) == 0 }
        assertEquals(1, notifications.count { (it.flags and Notification.FLAG_GROUP_SUMMARY) != 0 })

        child.deleteIntent.send()
        // Idling the main looper runs the work the delete intent queued before the summary count
        // is taken again.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(0, notifications.count { (it.flags and Notification.FLAG_GROUP_SUMMARY) != 0 })
    }
}
