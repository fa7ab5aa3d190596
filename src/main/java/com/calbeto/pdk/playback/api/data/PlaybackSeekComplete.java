package com.calbeto.pdk.playback.api.data;

/**
 * A seek finished; fromNative tells whether the media player reported it.
 */
public class PlaybackSeekComplete {
    private final boolean fromNative;

    public PlaybackSeekComplete(final boolean fromNative) {
        this.fromNative = fromNative;
    }

    public boolean isFromNative() {
        return fromNative;
    }
}
