/*
 * Holds the category, action and label of an analytics event that a page asked the app to record.
 * All three are set once by the constructor and only read afterwards, with no checks for null or
 * empty values.
 */
package com.obdaro.android.mln.web.signals;

/**
 * A page asking the app to record an analytics event.
 */
public class AppEventSignal {
    private final String eventCategory;
    private final String eventAction;
    private final String eventLabel;

    public AppEventSignal(String eventCategory, String eventAction, String eventLabel) {
        this.eventCategory = eventCategory;
        this.eventAction = eventAction;
        this.eventLabel = eventLabel;
    }

    public String getEventCategory() {
        return eventCategory;
    }

    public String getEventAction() {
        return eventAction;
    }

    public String getEventLabel() {
        return eventLabel;
    }
}
