/*
 * An immutable value that pairs a duration with whether playback is pausing or playing, both fixed
 * when it is constructed.
 */
package com.calbeto.pdk.playback.api.data;

public class PlaybackInfo {
    public enum PlaybackState { PAUSING, PLAYING }
    private final long duration;
    private final PlaybackState playbackState;

    public PlaybackInfo(long duration, PlaybackState playbackState) {
        this.duration = duration;
        this.playbackState = playbackState;
    }

    public long getDuration() {
        return duration;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }
}
