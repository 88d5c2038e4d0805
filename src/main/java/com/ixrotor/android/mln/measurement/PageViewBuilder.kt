package com.ixrotor.android.mln.measurement

import com.google.common.collect.ImmutableMap
import timber.log.Timber

/**
 * Provides a builder for convenient pageView tracking. Use [Tracker.send] to send the hit.
 */
class PageViewBuilder internal constructor() {

    companion object {
        const val UNKNOWN_PAGE = "Unknown_Page"
    }
    /**
     * The underlying param map with the already added items.
     */
    private val map: MutableMap<String, String> = mutableMapOf()

    /**
     * Sets the event type at the creation
     */
    init {
        set("t", "pageview")
    }

    /**
     * Sets the page name
     * @param pageName the name of the page. If [pageName] is null the param will be removed
     */
    fun setPageName(pageName: String?): PageViewBuilder {
        // A null name removes any earlier "dl", so build() then omits the param rather than
        // sending a stale value.
        pageName?.let {
            map["dl"] = it
        } ?: map.remove("dl")
        return this
    }

    /**
     * Sets the page title
     * @param pageTitle the title of the page. If [pageTitle] is null the param will be removed
     */
    fun setPageTitle(pageTitle: String?): PageViewBuilder {
        // A null title removes any earlier "dt", so build() then omits the param rather than
        // sending a stale value.
        pageTitle?.let {
            map["dt"] = it
        } ?: map.remove("dt")
        return this
    }

    /**
     * Set a specific param value to build the hit. For custom dimensions see [setCustomDimension].
     * @param key the analytics parameter name to set.
     * @param value the value to set for the parameter.
     */
    fun set(key: String?, value: String): PageViewBuilder {
        if (key != null) {
            // Every "&" is stripped from the key so it cannot split the query string that Tracker
            // builds; "&dl" becomes "dl".
            map[key.replace("&", "")] = value
        } else {
            Timber.d("PageViewBuilder.set() called with a null paramName.")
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
     * Writes the key "cd" followed by the index, e.g. index 2 gives "cd2"; this cannot be chained.
     */
    fun setCustomDimension(index: Int, value: String) {
        map["cd$index"] = value
    }
}
