package com.obdaro.paywall.support.vx;

/**
 * Settings of a Piano VX paywall: the identity host the code is exchanged at, the application's
 * client id and secret, the resource whose access is checked, and how long a login stays valid.
 */
public class ConfigData {
    private String host;
    private String clientId;
    private String clientSecret;
    private String resourceId;
    private int loginValidDurationDays;

    public String getHost() {
        return host;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getResourceId() {
        return resourceId;
    }

    public int getLoginValidDurationDays() {
        return loginValidDurationDays;
    }
}
