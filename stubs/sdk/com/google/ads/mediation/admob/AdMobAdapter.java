// Stand-in for the AdMob mediation adapter class (play-services-ads, not served); only its class
// literal keys the request's network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {}
}
