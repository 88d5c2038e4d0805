package com.obdaro.android.mln.web.signals;

/**
 * Receives the signals a page sends to the app (see MLNSignalExtension for their form).
 */
public interface SignalReceiver {
    /**
     * The page has finished setting itself up.
     */
    void onReadySignal();

    /**
     * The page's content height changed; height is in CSS pixels.
     */
    void onHeightChangeSignal(float height);

    void onNavigationSignal(NavigationSignal signal);

    void onOpenSignal(OpenSignal signal);

    void onAppEventSignal(AppEventSignal signal);
}
