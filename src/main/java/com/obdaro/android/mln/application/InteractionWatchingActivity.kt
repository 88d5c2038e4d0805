/*
 * Listeners run in the order they were first added; adding one twice has no effect, and each stays
 * held until it is removed.
 */
package com.obdaro.android.mln.application

import androidx.appcompat.app.AppCompatActivity

/**
 * Tells its listeners of every user interaction with the activity (touch, key or trackball).
 */
abstract class InteractionWatchingActivity : AppCompatActivity() {

    interface InteractionListener {
        fun onUserInteraction()
    }

    private val interactionListeners = LinkedHashSet<InteractionListener>()

    fun addInteractionListener(listener: InteractionListener) {
        interactionListeners.add(listener)
    }

    fun removeInteractionListener(listener: InteractionListener) {
        interactionListeners.remove(listener)
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        // Iterating over a copy lets a listener add or remove listeners during the callback
        // without a concurrent modification error.
        interactionListeners.toList().forEach { it.onUserInteraction() }
    }
}
