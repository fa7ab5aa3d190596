/*
 * Gives the media start dispatcher two positions, read from two sources: the player's position
 * through the proxy control under the name playerStateMediaPlayerControl, and the kernel's raw
 * metrics. Nothing is cached, so every call reads the current value from its source.
 */
package com.calbeto.adk.player.di;

import com.calbeto.adk.player.event.impl.core.MediaStartEventDispatcherStateMachineImpl;
import com.calbeto.adk.videokernel.api.VideoImplementation;
import com.calbeto.pdk.player.control.api.HasMediaPlayerControl;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

/**
 * Position is the player's (content, ad, or -1 in standby); the raw position is the kernel's.
 */
public class MediaStartEventDispatcherHasCurrentPositionProvider implements Provider<MediaStartEventDispatcherStateMachineImpl.HasCurrentPosition> {
    private final HasMediaPlayerControl playerStateMediaPlayerControl;
    private final VideoImplementation videoImplementation;

    @Inject
    public MediaStartEventDispatcherHasCurrentPositionProvider(@Named("playerStateMediaPlayerControl") HasMediaPlayerControl playerStateMediaPlayerControl,
                                                               VideoImplementation videoImplementation) {
        this.playerStateMediaPlayerControl = playerStateMediaPlayerControl;
        this.videoImplementation = videoImplementation;
    }

    @Override
    public MediaStartEventDispatcherStateMachineImpl.HasCurrentPosition get() {
        return new MediaStartEventDispatcherStateMachineImpl.HasCurrentPosition() {
            @Override
            public int getCurrentPosition() {
                // Calls asMediaPlayerControl on each read, so the position follows whichever
                // control the proxy currently routes to.
                return playerStateMediaPlayerControl.asMediaPlayerControl().getCurrentPosition();
            }

            @Override
            public int getCurrentPositionRaw() {
                // Bypasses the proxy and reads the kernel directly, which is why this value can
                // differ from getCurrentPosition.
                return videoImplementation.asRawMetrics().getCurrentPosition();
            }
        };
    }
}
