/*
 * Serves the kernel's playback status handler to consumers that only need playback status, not the
 * whole VideoImplementation.
 */
package com.calbeto.adk.player.di;

import com.calbeto.pdk.playback.api.HasPlaybackStatusHandler;
import com.calbeto.adk.videokernel.api.VideoImplementation;

import javax.inject.Inject;
import javax.inject.Provider;

public class HasPlaybackStatusHandlerProvider implements Provider<HasPlaybackStatusHandler> {
    private final VideoImplementation videoImplementation;

    @Inject
    public HasPlaybackStatusHandlerProvider(VideoImplementation videoImplementation) {
        this.videoImplementation = videoImplementation;
    }

    @Override
    public HasPlaybackStatusHandler get() {
        // Asks the kernel for its handler each time get runs; the provider keeps no handler of its
        // own.
        return videoImplementation.asPlaybackStatusHandler();
    }
}
