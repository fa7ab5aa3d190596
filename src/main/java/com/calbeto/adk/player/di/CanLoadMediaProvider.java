/*
 * Serves the injected kernel as the CanLoadMedia, so every request to load media goes to that same
 * VideoImplementation instance.
 */
package com.calbeto.adk.player.di;

import com.calbeto.pdk.playback.api.CanLoadMedia;
import com.calbeto.adk.videokernel.api.VideoImplementation;

import javax.inject.Inject;
import javax.inject.Provider;

public class CanLoadMediaProvider implements Provider<CanLoadMedia> {
    private final VideoImplementation videoImplementation;

    @Inject
    public CanLoadMediaProvider(VideoImplementation videoImplementation) {
        this.videoImplementation = videoImplementation;
    }

    @Override
    public CanLoadMedia get() {
        // There is no wrapper: the method compiles only because VideoImplementation is itself a
        // CanLoadMedia.
        return videoImplementation;
    }
}
