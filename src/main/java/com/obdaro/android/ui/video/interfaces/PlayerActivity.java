package com.obdaro.android.ui.video.interfaces;

/**
 * An activity hosting a stream of videos with a fullscreen mode. Its fullscreen fragment is added
 * under {@link #VIDEO_TAG} (the portrait fullscreen button) or {@link #FULLSCREEN_TAG} (rotating
 * to landscape) and hands the tag back when it returns to the stream.
 */
public interface PlayerActivity {

    String VIDEO_TAG = "PlayerActivity.VIDEO_TAG";

    String FULLSCREEN_TAG = "PlayerActivity.FULLSCREEN_TAG";

    /**
     * Whether videos start on their own (the user's autoplay setting).
     */
    boolean getAutoPlay();

    /**
     * Leaves the fullscreen fragment added under fragTag.
     */
    void returnToStream(String fragTag);

    void next();

    void previous();
}
