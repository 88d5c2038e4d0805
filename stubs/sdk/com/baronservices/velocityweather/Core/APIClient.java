// Stand-in for Baron Velocity Weather APIClient (vendor SDK, not served): holds the API key and secret.
package com.baronservices.velocityweather.Core;

public final class APIClient {
    private static final APIClient INSTANCE = new APIClient();

    private String key;
    private String secret;

    private APIClient() {}

    public static APIClient getInstance() { return INSTANCE; }

    public void setKeyAndSecret(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
