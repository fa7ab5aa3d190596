package com.calbeto.adk.player.di;

import com.calbeto.pdk.player.control.api.HasMediaPlayerControl;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

/**
 * The control Player hands out: the one the player state switches between standby, content and ads.
 */
public class PlayerHasMediaPlayerControlProvider implements Provider<HasMediaPlayerControl> {
    private final HasMediaPlayerControl playerStateMediaPlayerControl;

    @Inject
    public PlayerHasMediaPlayerControlProvider(@Named("playerStateMediaPlayerControl") HasMediaPlayerControl playerStateMediaPlayerControl) {
        this.playerStateMediaPlayerControl = playerStateMediaPlayerControl;
    }

    @Override
    public HasMediaPlayerControl get() {
        return playerStateMediaPlayerControl;
    }
}
