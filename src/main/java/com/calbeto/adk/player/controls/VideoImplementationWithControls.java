package com.calbeto.adk.player.controls;

import com.calbeto.adk.videokernel.api.VideoImplementation;
import com.calbeto.pdk.controls.api.HasControls;

/**
 * A video kernel together with its controls; requiresAttach tells whether its view still has to be
 * added to the player view.
 */
public interface VideoImplementationWithControls {
    public HasControls asHasControls();

    public VideoImplementation asVideoImplementation();

    public boolean requiresAttach();
}
