package com.calbeto.pdk.playback.api.data;

/**
 * A playback failure with the player's what and extra codes; 0, 0 when unknown.
 */
public class PlaybackError {
    private final int what;
    private final int extra;

    public PlaybackError(final int what, final int extra) {
        this.what = what;
        this.extra = extra;
    }
}
