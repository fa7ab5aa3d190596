package com.calbeto.adk.player.di;

import com.calbeto.adk.videokernel.api.VideoImplementation;

/**
 * Carries the kernel a caller hands to Player into the injector; null means the default kernel.
 */
public class VideoImplementationContainer {
    private final VideoImplementation videoImplementation;

    public VideoImplementationContainer(VideoImplementation videoImplementation) {
        this.videoImplementation = videoImplementation;
    }

    public VideoImplementation getVideoImplementation() {
        return videoImplementation;
    }
}
