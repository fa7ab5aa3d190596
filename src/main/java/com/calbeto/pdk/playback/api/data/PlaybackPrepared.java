package com.calbeto.pdk.playback.api.data;

/**
 * The loaded media is ready to play.
 */
public class PlaybackPrepared {
    public PlaybackPrepared() {
    }
}
