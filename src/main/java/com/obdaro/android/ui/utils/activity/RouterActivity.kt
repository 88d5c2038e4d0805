package com.obdaro.android.ui.utils.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.obdaro.android.data.push.data.PushType
import com.obdaro.android.domain.analytics.CustomEventDataMapper
import com.obdaro.android.domain.analytics.TrackEventUseCase
import com.obdaro.android.mln.application.CrossSubscribableActivity
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.navigation.MlnUriIntents
import com.obdaro.android.ui.splash.view.AppLoadingActivity
import com.obdaro.mlndata.content.impl.ClickAction
import com.obdaro.mlndata.content.uri.MlnUri
import org.threeten.bp.Instant

/**
 * Opens what a push (or link) points to: the navigation stack [MlnUriIntents.navStack] builds for
 * its uri. When the app is not loaded it goes through [AppLoadingActivity], which starts this
 * intent again once loading is complete. It shows nothing itself.
 */
class RouterActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        route()
        finish()
    }

    private fun route() {
        // Pushes are for app 3126; a tester build switched to another app goes back to it.
        if (intent.getBooleanExtra(EXTRA_RESET_APP_ID, false) && AppStateManager.appId != PUSH_APP_ID) {
            AppStateManager.setAppId(this, PUSH_APP_ID)
        }
        if (!AppStateManager.isLoadingComplete) {
            // After loading, the app's task holds only this router, so the stack is built fresh.
            startActivity(AppLoadingActivity.newIntent(this, Intent(intent).putExtra(EXTRA_RESUME_APP, false)))
            return
        }

        val uri = intent.getSerializableExtra(EXTRA_URI) as? MlnUri
        val clickAction = intent.getSerializableExtra(EXTRA_CLICK_ACTION) as? ClickAction
        if (uri != null) {
            recordPushOpen(uri)
        }

        val stack = MlnUriIntents.navStack(this, clickAction, uri)
        intent.getStringExtra(EXTRA_CROSS_SUBSCRIBE_ID)?.let {
            stack.last().putExtra(CrossSubscribableActivity.EXTRA_CROSS_SUBSCRIBE_ID, it)
        }
        if (intent.getBooleanExtra(EXTRA_RESUME_APP, true) && !isTaskRoot) {
            // The app's task is open below this router: only the screens above the root are added.
            if (stack.size > 1) {
                startActivities(stack.drop(1).toTypedArray())
            }
        } else {
            stack.first().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            MlnUriIntents.launchIntents(this, stack)
        }
    }

    private fun recordPushOpen(uri: MlnUri) {
        val pushType = intent.getSerializableExtra(EXTRA_PUSH_TYPE) as? PushType
        val sentAt = Instant.ofEpochMilli(intent.getLongExtra(EXTRA_CREATED, AppStateManager.clock.millis()))
        // Alerts up to this push count as seen.
        Persistence.setLastPushOpened(AppStateManager.getSharedPreferences(this), sentAt)
        MLNSession.getExistingInstance(this).apply {
            recordEvent(eventFactory.createInternalEvent(
                "RouterActivity",
                "Opened $pushType push ${intent.getStringExtra(EXTRA_PUSH_ID)} for ${intent.getStringExtra(EXTRA_AUDIENCE)}"
            ))
        }
        val openedTo = if (intent.getBooleanExtra(EXTRA_GROUP_PUSH, false)) {
            "push_inbox"
        } else {
            intent.getStringExtra(EXTRA_TITLE) ?: uri.asStringUrl()
        }
        TrackEventUseCase()(CustomEventDataMapper.mapAppOpenFromPushEventData(openedTo))
    }

    /**
     * Builds the intent a push notification opens. [created] is when the push was shown.
     */
    class IntentBuilder(private val created: Instant) {
        private val extras = Bundle()

        fun setUri(
            uri: MlnUri,
            title: String?,
            audience: String?,
            pushType: PushType?,
            crossSubscribeId: String?,
            clickAction: ClickAction?
        ) = apply {
            extras.putSerializable(EXTRA_URI, uri)
            extras.putString(EXTRA_TITLE, title)
            extras.putString(EXTRA_AUDIENCE, audience)
            extras.putSerializable(EXTRA_PUSH_TYPE, pushType)
            extras.putString(EXTRA_CROSS_SUBSCRIBE_ID, crossSubscribeId)
            extras.putSerializable(EXTRA_CLICK_ACTION, clickAction)
        }

        /**
         * Identifies the push by its uri and the time it was handled.
         */
        fun setPushId(uri: MlnUri, epochMillis: Long) = apply {
            extras.putString(EXTRA_PUSH_ID, "${uri.asStringUrl()}@$epochMillis")
        }

        fun resetAppId(reset: Boolean) = apply { extras.putBoolean(EXTRA_RESET_APP_ID, reset) }

        fun setOpenFromGroupPush(groupPush: Boolean) = apply { extras.putBoolean(EXTRA_GROUP_PUSH, groupPush) }

        /**
         * With false, the navigation stack replaces the app's task instead of going on top of it.
         */
        fun resumeApp(resume: Boolean) = apply { extras.putBoolean(EXTRA_RESUME_APP, resume) }

        fun createIntent(context: Context): Intent = Intent(context, RouterActivity::class.java)
            .putExtras(extras)
            .putExtra(EXTRA_CREATED, created.toEpochMilli())
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    companion object {
        private const val PUSH_APP_ID = "3126"
        private const val TAG = "RouterActivity"
        private const val EXTRA_URI = "$TAG.EXTRA_URI"
        private const val EXTRA_TITLE = "$TAG.EXTRA_TITLE"
        private const val EXTRA_AUDIENCE = "$TAG.EXTRA_AUDIENCE"
        private const val EXTRA_PUSH_TYPE = "$TAG.EXTRA_PUSH_TYPE"
        private const val EXTRA_CROSS_SUBSCRIBE_ID = "$TAG.EXTRA_CROSS_SUBSCRIBE_ID"
        private const val EXTRA_CLICK_ACTION = "$TAG.EXTRA_CLICK_ACTION"
        private const val EXTRA_PUSH_ID = "$TAG.EXTRA_PUSH_ID"
        private const val EXTRA_RESET_APP_ID = "$TAG.EXTRA_RESET_APP_ID"
        private const val EXTRA_GROUP_PUSH = "$TAG.EXTRA_GROUP_PUSH"
        private const val EXTRA_RESUME_APP = "$TAG.EXTRA_RESUME_APP"
        private const val EXTRA_CREATED = "$TAG.EXTRA_CREATED"
    }
}
