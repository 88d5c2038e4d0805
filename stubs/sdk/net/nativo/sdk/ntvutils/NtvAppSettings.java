// Stand-in for Nativo NtvAppSettings (net.nativo.sdk, vendor repository only): the dev-log switch.
package net.nativo.sdk.ntvutils;

public final class NtvAppSettings {
    private static final NtvAppSettings INSTANCE = new NtvAppSettings();

    private boolean devLogsEnabled;

    private NtvAppSettings() {}

    public static NtvAppSettings getInstance() { return INSTANCE; }

    public boolean isDevLogsEnabled() { return devLogsEnabled; }

    public void enableDevLogs(boolean enable) { devLogsEnabled = enable; }
}
