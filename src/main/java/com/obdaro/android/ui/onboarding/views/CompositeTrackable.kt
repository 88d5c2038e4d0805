package com.obdaro.android.ui.onboarding.views

import android.app.Activity
import android.os.Bundle
import timber.log.Timber

/**
 * The lifecycle of a screen started for a result, kept in the app's log: created (or restored),
 * committed, finished with its result, and the transition it leaves with.
 */
interface CompositeTrackable {
    fun track(event: String)
}

fun CompositeTrackable(): CompositeTrackable = object : CompositeTrackable {
    override fun track(event: String) = Timber.i(event)
}

inline fun <reified T : Activity> CompositeTrackable.logLifecycleWillCreateActivityForResult(savedInstanceState: Bundle?) =
    track("${T::class.java.simpleName}: creating for a result" + if (savedInstanceState != null) " (restored)" else "")

inline fun <reified T : Activity> CompositeTrackable.logLifecycleDidCreateActivityForResult(savedInstanceState: Bundle?) =
    track("${T::class.java.simpleName}: created for a result" + if (savedInstanceState != null) " (restored)" else "")

fun CompositeTrackable.logLifecycleCommitAndFinish() = track("Commit and finish")

inline fun <reified T : Activity> CompositeTrackable.logLifecycleDidStopActivityForResult() =
    track("${T::class.java.simpleName}: finished with its result")

enum class TransitionType { SLIDE_IN_TO_BOTTOM }

/**
 * [transition] is the pending transition just applied, of the given [type].
 */
@Suppress("UNUSED_PARAMETER")
fun CompositeTrackable.setTransition(transition: Unit, type: TransitionType) = track("Leaving with $type")
