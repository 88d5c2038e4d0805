/*
 * Drives a snackbar layout bound from an existing view. show sets the message and optional action
 * label, fades the bar in and, when duration is positive, schedules an automatic hide. While
 * shown, it registers with the root's InsetBehavior if one exists, so content overlap fades the
 * bar out and back in. hide unregisters, cancels the timer and fades out. Every visibility change
 * calls startTransition first, so the parent animates it with a 250ms fade.
 */
package com.obdaro.android.ui.components

import android.transition.Fade
import android.transition.TransitionManager
import android.view.View
import android.view.ViewGroup

import com.obdaro.android.mln.databinding.FloatingSnackbarBinding
import com.obdaro.android.ui.components.behavior.InsetBehavior
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import com.ixrotor.android.mln.kotlin.extensions.postClosure

class FloatingSnackbar(
    view: View,
    val duration: Long,
    cta: View.OnClickListener?,
) {
    /**
     * The same cta listener handles taps on the whole bar and on the action button.
     */
    private val binding = FloatingSnackbarBinding.bind(view).also {
        it.root.setOnClickListener(cta)
        it.callToAction.setOnClickListener(cta)
    }
    private var hideTimer: Runnable? = null

    fun show(message: CharSequence, cta: CharSequence? = null) {
        with(binding) {
            this.message.text = message
            callToAction.bindOrHide(cta, true)
            startTransition()
            binding.root.visibility = View.VISIBLE

            // An earlier timer is cancelled so that a repeated show restarts the countdown:
            // showing at 0s and again at 3s with LENGTH_SHORT hides the bar at 7s.
            hideTimer?.let(root::removeCallbacks)
            // With a duration of zero or less, the bar stays until hide() is called.
            if (duration > 0L) {
                hideTimer = root.postClosure(duration) {
                    hide()
                }
            }
            InsetBehavior.getBehavior(root)?.let {
                it.onContentOverlap = InsetBehavior.Listener(::onOverlap)
            }
        }
    }

    fun hide() {
        // Unregistering first stops a later overlap callback from making a hidden bar visible
        // again.
        InsetBehavior.getBehavior(binding.root)?.onContentOverlap = null
        hideTimer?.let(binding.root::removeCallbacks)
        hideTimer = null
        startTransition()
        // INVISIBLE keeps the bar's layout space.
        binding.root.visibility = View.INVISIBLE
    }

    private fun onOverlap(isOverlapping: Boolean) {
        startTransition()
        // When the overlap ends, the bar reappears even if it was shown without a timer.
        binding.root.visibility = if (isOverlapping) View.INVISIBLE else View.VISIBLE
    }

    private fun startTransition() {
        (binding.root.parent as? ViewGroup)?.let { sceneRoot ->
            val transition = Fade().apply {
                setDuration(250L)
            }
            TransitionManager.beginDelayedTransition(sceneRoot, transition)
        }
    }

    companion object {
        /**
         * These are durations in milliseconds, used as the duration value.
         */
        const val LENGTH_SHORT = 4000L
        const val LENGTH_LONG = 8000L
    }
}
