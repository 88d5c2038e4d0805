// Stand-in for Amazon APS/DTB DTBAdSize (com.amazon.android:aps-sdk, not served): a slot and its size.
package com.amazon.device.ads;

import org.json.JSONObject;

/**
 * Keeps size, slot and pub settings only for toString, with none of the getters the SDK offers.
 */
public class DTBAdSize {
    private final int width;
    private final int height;
    private final String slotUUID;
    private JSONObject pubSettings;

    public DTBAdSize(int width, int height, String slotUUID) {
        this.width = width;
        this.height = height;
        this.slotUUID = slotUUID;
    }

    public void setPubSettings(JSONObject pubSettings) { this.pubSettings = pubSettings; }

    @Override
    public String toString() { return width + "x" + height + " " + slotUUID + " " + pubSettings; }

    public static class DTBVideo extends DTBAdSize {
        public DTBVideo(int playerWidth, int playerHeight, String slotUUID) {
            super(playerWidth, playerHeight, slotUUID);
        }
    }
}
