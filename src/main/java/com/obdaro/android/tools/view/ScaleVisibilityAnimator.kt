/*
 * Animates a view's scale whenever its visibility property is set. Showing scales up from half
 * size with an overshoot, and hiding scales down to half size with an anticipation. The view's own
 * visibility changes at the start when showing and at the end when hiding.
 */
package com.obdaro.android.tools.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.View
import android.view.animation.AnticipateInterpolator
import android.view.animation.OvershootInterpolator
import kotlin.properties.Delegates
import kotlin.reflect.KProperty

class ScaleVisibilityAnimator(val view: View) {
    private var animator: ValueAnimator? = null
    /**
     * The callback runs on every assignment, even an unchanged value, so setting VISIBLE again
     * replays the scale-in; the starting value is read from the view once.
     */
    var visibility: Int by Delegates.observable(view.visibility) { property: KProperty<*>, oldVisibility: Int, newVisibility: Int ->
        doAnimation(newVisibility)
    }

    private fun doAnimation(newVisibility: Int) {
        // Cancelling also fires the old animator's onAnimationEnd, so an interrupted hide still
        // applies its hidden value before the new animation starts.
        animator?.cancel()
        animator = if (newVisibility == View.VISIBLE) {
            ValueAnimator.ofFloat(.5f, 1f).let {
                it.interpolator = OvershootInterpolator()
                it
            }
        } else {
            ValueAnimator.ofFloat(1f, .5f).let {
                it.interpolator = AnticipateInterpolator()
                it
            }
        }
        animator!!.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                // Show the view before it scales in
                if (newVisibility == View.VISIBLE) {
                    this@ScaleVisibilityAnimator.view.visibility = newVisibility
                }
            }

            override fun onAnimationEnd(animation: Animator) {
                // Hide the view only once it has scaled out
                if (newVisibility != View.VISIBLE) {
                    this@ScaleVisibilityAnimator.view.visibility = newVisibility
                }
            }
        })
        animator!!.addUpdateListener {
            val progress = it.animatedValue as Float
            view.scaleX = progress
            view.scaleY = progress
        }
        animator!!.duration = 250
        animator!!.start()
    }
}
