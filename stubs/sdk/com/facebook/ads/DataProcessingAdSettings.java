package com.facebook.ads;

/**
 * Stand-in for the one member that audience-network-sdk 5.8.0 (the newest served) lacks:
 * {@code AdSettings.setDataProcessingOptions(String[], int, int)}, with which later SDKs turn on
 * Limited Data Use. Every other {@link AdSettings} member is the SDK's own, inherited, so callers
 * import this class under the name {@code AdSettings}.
 */
public class DataProcessingAdSettings extends AdSettings {

    /** 5.8.0 sends no data processing options with its requests, so there is nothing to set. */
    public static void setDataProcessingOptions(String[] options, int country, int state) {
    }
}
