package com.calbeto.adk.videokernel.api;

import com.calbeto.adk.lifecycle.HasLifecycle;
import com.calbeto.pdk.playback.api.CanLoadMedia;
import com.calbeto.pdk.playback.api.HasPlaybackStatusHandler;
import com.calbeto.pdk.player.control.api.HasMediaPlayerControl;

import java.net.URL;

/**
 * A video kernel: loads media, plays it through its media player control, reports playback status
 * and shows its view.
 */
public interface VideoImplementation extends CanLoadMedia, HasLifecycle, HasMediaPlayerControl, HasTimerUpdater,
        HasVideoImplementationView {
    public void loadMedia(URL mediaUri);

    public CanShowVideo asCanShowVideo();

    public HasPlaybackStatusHandler asPlaybackStatusHandler();

    public RawMetrics asRawMetrics();
}
