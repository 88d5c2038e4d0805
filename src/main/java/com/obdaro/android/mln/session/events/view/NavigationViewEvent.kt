package com.obdaro.android.mln.session.events.view

import com.obdaro.android.mln.session.chartbeat.ChartbeatNavigationEvent
import org.threeten.bp.Instant

/**
 * A screen of the app's sections was shown: the front page (no names) or a subcategory of a
 * category.
 */
class NavigationViewEvent(timestamp: Instant,
                          screenTitle: String,
                          override val categoryName: String?,
                          override val subcategoryName: String?
) : ViewEvent(timestamp, screenTitle), ChartbeatNavigationEvent
