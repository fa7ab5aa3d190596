/*
 * Serves the CanShowVideo that the injected kernel returns, for consumers that only need to show
 * video.
 */
package com.calbeto.adk.player.di;

import com.calbeto.adk.videokernel.api.CanShowVideo;
import com.calbeto.adk.videokernel.api.VideoImplementation;

import javax.inject.Inject;
import javax.inject.Provider;

public class CanShowVideoProvider implements Provider<CanShowVideo> {
    private final VideoImplementation videoImplementation;

    @Inject
    public CanShowVideoProvider(VideoImplementation videoImplementation) {
        this.videoImplementation = videoImplementation;
    }

    @Override
    public CanShowVideo get() {
        // Unlike CanLoadMediaProvider, this asks the kernel for its CanShowVideo view rather than
        // returning the kernel itself.
        return videoImplementation.asCanShowVideo();
    }
}
