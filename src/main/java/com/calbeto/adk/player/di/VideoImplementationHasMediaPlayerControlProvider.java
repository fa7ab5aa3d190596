/*
 * Serves the injected kernel as a HasMediaPlayerControl, giving direct access to the kernel's own
 * control without the proxy.
 */
package com.calbeto.adk.player.di;

import com.calbeto.pdk.player.control.api.HasMediaPlayerControl;
import com.calbeto.adk.videokernel.api.VideoImplementation;

import javax.inject.Inject;
import javax.inject.Provider;

public class VideoImplementationHasMediaPlayerControlProvider implements Provider<HasMediaPlayerControl> {
    private final VideoImplementation videoImplementation;

    @Inject
    public VideoImplementationHasMediaPlayerControlProvider(VideoImplementation videoImplementation) {
        this.videoImplementation = videoImplementation;
    }

    @Override
    public HasMediaPlayerControl get() {
        // This compiles only because VideoImplementation is itself a HasMediaPlayerControl.
        return videoImplementation;
    }
}
