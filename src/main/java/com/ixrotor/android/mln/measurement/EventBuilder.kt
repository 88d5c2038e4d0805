package com.ixrotor.android.mln.measurement

import com.google.common.collect.ImmutableMap
import timber.log.Timber

/**
 * Provides a builder for convenient event tracking. Use [Tracker.send] to send the hit.
 */
class EventBuilder internal constructor() {
    /**
     * The underlying param map with the already added items.
     */
    private val map: MutableMap<String, String> = mutableMapOf()

    /**
     * Sets the event type at the creation
     */
    init {
        set("t", "event")
    }

    /**
     * Sets the event category.
     *
     * @param value the event category.
     */
    fun setCategory(value: String): EventBuilder {
        map["ec"] = value
        return this
    }

    /**
     * Sets the event action.
     *
     * @param value the event action.
     */
    fun setAction(value: String): EventBuilder {
        map["ea"] = value
        return this
    }

    /**
     * Sets the event label.
     *
     * @param value the even label.
     */
    fun setLabel(value: String): EventBuilder {
        map["el"] = value
        return this
    }

    /**
     * Sets the event value.
     *
     * @param value the event value.
     */
    fun setValue(value: String): EventBuilder {
       map["ev"] = value
       return this
    }

    /**
     * Enable the tracking of a new session, including the current event.
     */
    fun setNewSession(): EventBuilder {
        map["sc"] = "start"
        return this
    }

    /**
     * Set a specific param value to build the hit. For custom dimensions see [setCustomDimension].
     *
     * @param key the analytics parameter name to set.
     * @param value the value to set for the parameter.
     */
    fun set(key: String?, value: String): EventBuilder {
        if(key != null) {
            // Every "&" is stripped from the key so it cannot split the query string that Tracker
            // builds; "&ec" becomes "ec".
            map[key.replace("&", "")] = value
        }
        else {
            Timber.d("EventBuilder.set() called with a null paramName.")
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
     * Writes the key "cd" followed by the index, e.g. index 3 gives "cd3"; unlike the other
     * setters this cannot be chained.
     */
    fun setCustomDimension(index: Int, value: String) {
        map["cd$index"] = value
    }
}
