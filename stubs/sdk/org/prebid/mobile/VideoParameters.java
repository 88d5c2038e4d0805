// Stand-in for Prebid Mobile 2.x VideoParameters (org.prebid:prebid-mobile-sdk, not served).
package org.prebid.mobile;

import java.util.List;

public class VideoParameters {
    private final List<String> mimes;
    private Signals.Placement placement;
    private List<Signals.PlaybackMethod> playbackMethod;
    private List<Signals.Protocols> protocols;

    public VideoParameters(List<String> mimes) { this.mimes = mimes; }

    public Signals.Placement getPlacement() { return placement; }

    public void setPlacement(Signals.Placement placement) { this.placement = placement; }

    public List<Signals.PlaybackMethod> getPlaybackMethod() { return playbackMethod; }

    public void setPlaybackMethod(List<Signals.PlaybackMethod> playbackMethod) { this.playbackMethod = playbackMethod; }

    public List<Signals.Protocols> getProtocols() { return protocols; }

    public void setProtocols(List<Signals.Protocols> protocols) { this.protocols = protocols; }
}
