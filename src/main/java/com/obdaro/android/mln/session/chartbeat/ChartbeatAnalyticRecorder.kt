/*
 * Forwards app events and user interactions to the Chartbeat tracker. The constructor sets up the
 * tracker with the application context before any event can arrive. The activity callbacks attach
 * the interaction listener on resume and detach it on pause, so only the resumed activity reports
 * touches. onEvent turns article events and navigation events into trackView calls.
 */
package com.obdaro.android.mln.session.chartbeat

import android.app.Activity
import android.content.Context
import com.chartbeat.androidsdk.Tracker
import com.obdaro.android.mln.application.InteractionWatchingActivity
import com.obdaro.android.mln.session.events.BaseEventRecorder
import com.obdaro.android.mln.session.events.Event
import com.ixrotor.android.mln.kotlin.extensions.WeakRef

class ChartbeatAnalyticRecorder(context: Context,
                                accountId: String,
                                private val domain: String) : BaseEventRecorder() {
    /**
     * Held weakly, so the tracking calls below are skipped once this becomes null.
     */
    private var contextRef: Context? by WeakRef(null)

    init {
        contextRef = context.applicationContext
        Tracker.setupTracker(accountId, domain, context.applicationContext)
    }

    private val listener = ChartbeatInteractionListener()

    override fun onActivityResumed(activity: Activity) {
        super.onActivityResumed(activity)
        (activity as? InteractionWatchingActivity)?.addInteractionListener(listener)
    }

    override fun onActivityPaused(activity: Activity) {
        super.onActivityPaused(activity)
        (activity as? InteractionWatchingActivity)?.removeInteractionListener(listener)
    }

    /**
     * An article is tracked only when the context, link and title are all present. Sections and
     * authors are set after trackView and only when non-null.
     */
    override fun onEvent(event: Event) {
        if (event is ChartbeatArticleEvent) {
            val ctx = contextRef
            val link = event.link
            val title = event.title
            if (ctx != null && link != null && title != null) {
                Tracker.trackView(ctx, link, title)

                val authors = event.author
                val sections = event.section

                if (sections != null) {
                    Tracker.setSections(sections)
                }

                if (authors != null) {
                    Tracker.setAuthors(authors)
                }
            }
        } else if (event is ChartbeatNavigationEvent) {
            val category = event.categoryName
            val subcategory = event.subcategoryName

            val endPath: String
            val sectionName: String?

            val sectionNodeString: String? = category?.lowercase()?.replace(" ", "-")
            val subSectionNodeString: String? = subcategory?.lowercase()?.replace(" ", "-")

            // Both names must be present to build a section path. For example, "Local News" and
            // "High School Sports" give "domain/local-news/high-school-sports/" with the
            // subcategory as section name. If either is null, the view is tracked as "Homepage" at
            // "domain/".
            if (category != null && subcategory != null) {
                sectionName = subcategory
                endPath = "$domain/$sectionNodeString/$subSectionNodeString/"
            } else {
                sectionName = "Homepage"
                endPath = "$domain/"
            }

            contextRef?.let { Tracker.trackView(it, endPath, sectionName) }
        }
    }

    /**
     * Nested rather than inner, so it holds no reference to the recorder and is reused across
     * activities.
     */
    class ChartbeatInteractionListener : InteractionWatchingActivity.InteractionListener {
        override fun onUserInteraction() {
            Tracker.userInteracted()
        }
    }
}
