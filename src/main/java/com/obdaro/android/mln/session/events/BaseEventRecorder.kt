package com.obdaro.android.mln.session.events

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Receives every event recorded on the session. The session registers its recorders for the
 * activity callbacks of the application while it is the current session, so a recorder can follow
 * the foreground screen; the callbacks do nothing unless overridden.
 */
abstract class BaseEventRecorder : Application.ActivityLifecycleCallbacks {

    abstract fun onEvent(event: Event)

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
