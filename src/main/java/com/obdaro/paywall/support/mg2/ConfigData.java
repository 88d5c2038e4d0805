package com.obdaro.paywall.support.mg2;

/**
 * Settings of an MG2 subscriber service: its authenticate and authorize endpoints, the headers
 * that identify the paper, the entitlement that gives access, and how long a login stays valid.
 */
public class ConfigData {
    private String authenticateUrl;
    private String authorizeUrl;
    private String authToken;
    private String sourceSystem;
    private String mediaGroup;
    private String clientCode;
    private String paperCode;
    private String entitlementCode;
    private int loginValidDurationDays;

    public String getAuthenticateUrl() {
        return authenticateUrl;
    }

    public String getAuthorizeUrl() {
        return authorizeUrl;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getSourceSystem() {
        return sourceSystem;
    }

    public String getMediaGroup() {
        return mediaGroup;
    }

    public String getClientCode() {
        return clientCode;
    }

    public String getPaperCode() {
        return paperCode;
    }

    public String getEntitlementCode() {
        return entitlementCode;
    }

    public int getLoginValidDurationDays() {
        return loginValidDurationDays;
    }
}
