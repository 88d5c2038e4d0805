// Stand-in for Prebid Mobile 2.x Signals (org.prebid:prebid-mobile-sdk, not served): the OpenRTB
// values the project names.
package org.prebid.mobile;

public final class Signals {
    private Signals() {}

    public enum Api { MRAID_2, OMID_1 }

    public enum Placement { InStream }

    public enum PlaybackMethod { AutoPlaySoundOn }

    public enum Protocols { VAST_2_0 }
}
