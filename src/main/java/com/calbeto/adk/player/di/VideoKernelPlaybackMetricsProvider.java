package com.calbeto.adk.player.di;

import com.calbeto.pdk.player.control.api.HasMediaPlayerControl;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Playback metrics read from the kernel's control, asked on each call.
 */
public class VideoKernelPlaybackMetricsProvider extends PlayerStatePlaybackMetricsProvider {

    @Inject
    public VideoKernelPlaybackMetricsProvider(@Named("videoKernelMediaPlayerControl") HasMediaPlayerControl hasMediaPlayerControl) {
        super(hasMediaPlayerControl);
    }
}
