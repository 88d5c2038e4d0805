package com.obdaro.android.mln.session.chartbeat

/**
 * An article view as Chartbeat tracks it: the link is the view id, the title its name; sections
 * and authors are sent along when present.
 */
interface ChartbeatArticleEvent {
    val link: String?
    val title: String?
    val author: String?
    val section: String?
}
