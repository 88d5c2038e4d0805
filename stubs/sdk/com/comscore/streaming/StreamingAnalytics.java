// Stand-in for comScore's streaming analytics (com.comscore:android-analytics; its core is a native
// Android library that does not load on the host JVM): records each playback notification in
// memory, with the metadata of its playback session, instead of sending it.
package com.comscore.streaming;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StreamingAnalytics {
    /** Every notification, oldest first, as "<event> <uniqueId>", e.g. "play v-1". */
    public static final List<String> notifications = new CopyOnWriteArrayList<>();

    private ContentMetadata metadata;

    public void createPlaybackSession() {
        metadata = null;
        notifications.add("session");
    }

    public void setMetadata(ContentMetadata metadata) {
        this.metadata = metadata;
    }

    public void notifyPlay() { record("play"); }

    public void notifyPause() { record("pause"); }

    public void notifyEnd() { record("end"); }

    public void notifyBufferStart() { record("buffer"); }

    private void record(String event) {
        notifications.add(event + " " + (metadata == null ? null : metadata.uniqueId));
    }
}
