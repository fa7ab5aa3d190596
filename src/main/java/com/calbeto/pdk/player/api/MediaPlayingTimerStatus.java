package com.calbeto.pdk.player.api;

/**
 * Fired on each tick of a playing timer; it carries nothing.
 */
public class MediaPlayingTimerStatus {
    public MediaPlayingTimerStatus() {
    }
}
