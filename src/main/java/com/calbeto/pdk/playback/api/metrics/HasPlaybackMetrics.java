/*
 * Gives callers the playback metrics this object keeps.
 */
package com.calbeto.pdk.playback.api.metrics;

public interface HasPlaybackMetrics {
    public PlaybackMetrics getPlaybackMetrics();
}
