// Stand-in for the Chartbeat Android SDK Tracker (com.chartbeat, not served): records what it is given
// in memory instead of sending it.
package com.chartbeat.androidsdk;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Tracker {
    /** Every view tracked, oldest first, as {viewId, title}. */
    public static final List<String[]> trackedViews = new CopyOnWriteArrayList<>();
    public static volatile String accountId;
    public static volatile String domain;
    public static volatile String sections;
    public static volatile String authors;
    public static volatile int userInteractions;

    private Tracker() {}

    public static void setupTracker(String accountId, String domain, Context context) {
        Tracker.accountId = accountId;
        Tracker.domain = domain;
    }

    public static void trackView(Context context, String viewId, String title) {
        trackedViews.add(new String[] {viewId, title});
    }

    public static void setSections(String sections) { Tracker.sections = sections; }

    public static void setAuthors(String authors) { Tracker.authors = authors; }

    public static synchronized void userInteracted() { userInteractions++; }
}
