package com.obdaro.paywall.support.mg2;

/**
 * Texts and the sign-up page of the reader-app landing page. Texts left out keep the layout's
 * own.
 */
public class ReaderAppConfig {
    private String title;
    private String subtitle;
    private String signUpUrl;

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getSignUpUrl() {
        return signUpUrl;
    }
}
