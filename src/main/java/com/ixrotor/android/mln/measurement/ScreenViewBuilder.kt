package com.ixrotor.android.mln.measurement

import com.google.common.collect.ImmutableMap
import timber.log.Timber

/**
 * Provides a builder for convenient screen tracking. Use [Tracker.send] to send the hit.
 */

class ScreenViewBuilder internal constructor() {

    companion object {
        const val UNKNOWN_SCREEN = "Unknown_Screen"
    }

    /**
     * The underlying param map with the already added items.
     */
    private val map: MutableMap<String, String> = mutableMapOf()

    /**
     * Sets the event type at the creation
     */
    init {
        set("t", "screenview")
    }

    /**
     * Enable the tracking of a new session, including the current screen.
     */
    fun setNewSession(): ScreenViewBuilder {
          map["sc"] = "start"
          return this
    }

    /**
     * Set the screen name. If the screen name is not set this hit will be invalid.
     *
     * @param screenName the screen name to set.
     */
    fun setScreenName(screenName: String?): ScreenViewBuilder {
        if (screenName != null) {
            // The screen name uses the bare key "cd", separate from custom dimensions, which add
            // an index such as "cd1".
            map["cd"] = screenName
        }
        else {
            Timber.d("ScreenViewBuilder.setScreenName() called with null. this hit will be invalid")
            map.remove("cd")
        }

        return this
    }

    /**
     * Set a specific param value to build the hit. For custom dimensions see [setCustomDimension].
     * @param key the analytics parameter name to set.
     * @param value the value to set for the parameter.
     */
    fun set(key: String?, value: String): ScreenViewBuilder {
        if (key != null) {
            // Every "&" is stripped from the key so it cannot split the query string that Tracker
            // builds; "&cd" becomes "cd".
            map[key.replace("&", "")] = value
        } else {
            Timber.d("ScreenViewBuilder.set() called with a null paramName.")
        }
        return this
    }

    /**
     * Returns an immutable copy, so later setter calls on this builder never change a map already
     * built.
     */
    fun build(): Map<String, String> {
        return ImmutableMap.copyOf(map)
    }


    /**
     * Writes the key "cd" followed by the index, e.g. index 4 gives "cd4"; this cannot be chained.
     */
    fun setCustomDimension(index: Int, value: String) {
        map["cd$index"] = value
    }
}
