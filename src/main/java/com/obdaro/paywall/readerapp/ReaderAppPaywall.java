package com.obdaro.paywall.readerapp;

import com.obdaro.paywall.AuthenticationService;
import com.obdaro.paywall.support.mg2.ReaderAppConfig;

/**
 * A sign-in service whose paywall has a reader-app landing page (sign in or sign up) in front of
 * its login screen.
 */
public abstract class ReaderAppPaywall implements AuthenticationService {
    private final ReaderAppConfig readerAppConfig;

    protected ReaderAppPaywall(ReaderAppConfig readerAppConfig) {
        this.readerAppConfig = readerAppConfig;
    }

    /**
     * Null when the landing page is not configured; sign-in then goes straight to the login.
     */
    public ReaderAppConfig getReaderAppConfig() {
        return readerAppConfig;
    }
}
