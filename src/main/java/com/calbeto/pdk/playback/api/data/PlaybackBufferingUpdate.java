package com.calbeto.pdk.playback.api.data;

/**
 * The buffered part of the loaded media changed.
 */
public class PlaybackBufferingUpdate {
    public PlaybackBufferingUpdate() {
    }
}
