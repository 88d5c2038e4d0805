package com.obdaro.android.mln.session.chartbeat

/**
 * A section view as Chartbeat tracks it; without both names the view counts as the homepage.
 */
interface ChartbeatNavigationEvent {
    val categoryName: String?
    val subcategoryName: String?
}
