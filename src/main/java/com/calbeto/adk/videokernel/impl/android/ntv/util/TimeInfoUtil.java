package com.calbeto.adk.videokernel.impl.android.ntv.util;

import com.calbeto.adk.player.event.impl.core.MediaPlayingDispatcherDefaultImpl;
import com.calbeto.pdk.playback.api.metrics.HasPlaybackMetrics;
import com.calbeto.pdk.smil.api.shared.data.Clip;
import com.calbeto.pdk.smil.api.shared.data.Playlist;
import com.calbeto.pdk.smil.api.shared.data.TimeInfo;

public class TimeInfoUtil {
    private final HasPlaybackMetrics playerStatePlaybackMetrics;
    private final MediaPlayingDispatcherDefaultImpl.State state;
    private final HasPlaybackMetrics videoKernelPlaybackMetrics;
    private final Clip currentContentClip;
    private final Playlist currentAdPlaylist;
    private final int playerStateCurrentPosition;

    public TimeInfoUtil(HasPlaybackMetrics playerStatePlaybackMetrics,
                        MediaPlayingDispatcherDefaultImpl.State state, HasPlaybackMetrics videoKernelPlaybackMetrics,
                        Clip currentContentClip, Playlist currentAdPlaylist,
                        int playerStateCurrentPosition) {
        this.playerStatePlaybackMetrics = playerStatePlaybackMetrics;
        this.state = state;
        this.videoKernelPlaybackMetrics = videoKernelPlaybackMetrics;
        this.currentContentClip = currentContentClip;
        this.currentAdPlaylist = currentAdPlaylist;
        this.playerStateCurrentPosition = playerStateCurrentPosition;
    }

    /**
     * Builds a TimeInfo snapshot from the values given at construction. Aggregate time always
     * comes from the player-state position and duration. Per-item time depends on the dispatcher
     * state. For an ad, the player-state position finds the current clip in the ad playlist. For
     * content, the video kernel position is measured against the content clip. In any other state
     * the per-item fields are left as TimeInfo sets them by default.
     */
    public TimeInfo getTimeInfo() {
        long playerStateDuration = playerStatePlaybackMetrics.getPlaybackMetrics().getDuration();

        TimeInfo timeInfo = new TimeInfo();
        // The aggregate position is the one passed to the constructor. Only the aggregate duration
        // is read from the metrics, at the time of this call.
        timeInfo.setCurrentTimeAggregate(playerStateCurrentPosition);
        timeInfo.setDurationAggregate(playerStateDuration);

        if (state == MediaPlayingDispatcherDefaultImpl.State.PLAYING_AD) {
            timeInfo.setSourceFileTime(playerStateCurrentPosition);
            // For example, with an ad clip that starts at 30000, ends at 45000 and has a length of
            // 15000, a position of 37500 gives a currentTime of 7500, a duration of 15000 and a
            // percentComplete of 50. If no clip contains the position, only sourceFileTime is set.
            Clip currentAdClip = getCurrentAdClip(playerStateCurrentPosition);
            if (currentAdClip != null) {
                timeInfo.setDuration(currentAdClip.getLength());
                timeInfo.setCurrentTime(timeInfo.getSourceFileTime() - currentAdClip.getStartTime());
            }
        }

        if (state == MediaPlayingDispatcherDefaultImpl.State.PLAYING_CONTENT
                || state == MediaPlayingDispatcherDefaultImpl.State.PLAYING_CONTENT_STARTED) {
            // Content uses the video kernel position rather than the player-state one. With no
            // current content clip, duration and current time are not set here.
            timeInfo.setSourceFileTime(videoKernelPlaybackMetrics.getPlaybackMetrics().getCurrentPosition());
            if (currentContentClip != null) {
                timeInfo.setDuration(currentContentClip.getLength());
                timeInfo.setCurrentTime(timeInfo.getSourceFileTime() - currentContentClip.getStartTime());
            }
        }

        // The result is always marked as not live, whatever the state.
        timeInfo.setLive(false);

        // Float division means a zero duration does not throw. A value of 0/0 gives NaN, which
        // Math.round turns into 0, and a non-zero value over 0 gives infinity, which Math.round
        // caps at the int limit.
        float percentComplete = (float)timeInfo.getCurrentTime() / (float)timeInfo.getDuration();
        float percentCompleteAggregate = (float)timeInfo.getCurrentTimeAggregate() / (float)timeInfo.getDurationAggregate();
        timeInfo.setPercentComplete(Math.round(percentComplete * 100));
        timeInfo.setPercentCompleteAggregate(Math.round(percentCompleteAggregate * 100));

        return timeInfo;
    }

    private Clip getCurrentAdClip(int playerStateCurrentPosition) {
        if (currentAdPlaylist == null) {
            return null;
        }

        for (Clip clip : currentAdPlaylist.getClips()) {
            // Clip ranges are half-open, and the first match in playlist order wins. A position
            // equal to a clip's end time therefore belongs to the next clip.
            if (playerStateCurrentPosition >= clip.getStartTime() && playerStateCurrentPosition < clip.getEndTime()) {
                return clip;
            }
        }

        return null;
    }
}
