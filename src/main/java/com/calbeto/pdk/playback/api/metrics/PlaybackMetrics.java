/*
 * Read-only queries for a player's duration, position, play state, buffer percentage and allowed
 * pause or seek actions.
 */
package com.calbeto.pdk.playback.api.metrics;

public interface PlaybackMetrics {
    public int getDuration();

    public int getCurrentPosition();

    public boolean isPlaying();

    public int getBufferPercentage();

    public boolean canPause();

    public boolean canSeekBackward();

    public boolean canSeekForward();
}
