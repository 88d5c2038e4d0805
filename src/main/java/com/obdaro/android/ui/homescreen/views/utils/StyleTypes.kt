/*
 * Home screen layout styles, each given a lowercase string key.
 */
package com.obdaro.android.ui.homescreen.views.utils

public enum class StyleTypes(name: String)
{
    TILES("tiles"),
    POWER_STRIP("power_strip"),
    THE_HIGHLIGHTER("the_highlighter"),
    FEATURED_STORIES("featured_stories")
}
