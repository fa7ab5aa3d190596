/*
 * Exposes the HasControls half of the injected VideoImplementationWithControls, so consumers of
 * the controls don't depend on the kernel.
 */
package com.calbeto.adk.player.di;

import com.calbeto.adk.player.controls.VideoImplementationWithControls;
import com.calbeto.pdk.controls.api.HasControls;

import javax.inject.Inject;
import javax.inject.Provider;

public class HasControlsProvider implements Provider<HasControls> {
    private final VideoImplementationWithControls videoImplementationWithControls;

    @Inject
    public HasControlsProvider(VideoImplementationWithControls videoImplementationWithControls) {
        this.videoImplementationWithControls = videoImplementationWithControls;
    }

    @Override
    public HasControls get() {
        // Whatever HasControls the pair returns is injected, HasControlsNoOp included, so refresh
        // and show may do nothing.
        return videoImplementationWithControls.asHasControls();
    }
}
