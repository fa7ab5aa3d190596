/*
 * Builds playback metrics that forward each question to the control injected under
 * playerStateMediaPlayerControl. Each method looks the control up again when it is called, so the
 * answers follow whatever the control currently is. VideoKernelPlaybackMetricsProvider reuses all
 * of this and only changes which named control is injected.
 */
package com.calbeto.adk.player.di;

import com.calbeto.pdk.playback.api.metrics.HasPlaybackMetrics;
import com.calbeto.pdk.playback.api.metrics.PlaybackMetrics;
import com.calbeto.pdk.player.control.api.HasMediaPlayerControl;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

/**
 * Playback metrics read from the player's control (standby, content or ad), asked on each call.
 */
public class PlayerStatePlaybackMetricsProvider implements Provider<HasPlaybackMetrics> {
    /**
     * Set by the constructor, so a subclass can supply a different control through super.
     */
    private final HasMediaPlayerControl hasMediaPlayerControl;

    @Inject
    public PlayerStatePlaybackMetricsProvider(@Named("playerStateMediaPlayerControl") HasMediaPlayerControl hasMediaPlayerControl) {
        this.hasMediaPlayerControl = hasMediaPlayerControl;
    }

    @Override
    public HasPlaybackMetrics get() {
        // One PlaybackMetrics object per get; the module scopes this provider's binding as a
        // singleton, so each metrics binding gets a single object.
        final PlaybackMetrics playbackMetrics = new PlaybackMetrics() {
            @Override
            public int getDuration() {
                // Each method calls asMediaPlayerControl again instead of keeping the result, so a
                // control that changes between calls is followed.
                return hasMediaPlayerControl.asMediaPlayerControl().getDuration();
            }

            @Override
            public int getCurrentPosition() {
                return hasMediaPlayerControl.asMediaPlayerControl().getCurrentPosition();
            }

            @Override
            public boolean isPlaying() {
                return hasMediaPlayerControl.asMediaPlayerControl().isPlaying();
            }

            @Override
            public int getBufferPercentage() {
                return hasMediaPlayerControl.asMediaPlayerControl().getBufferPercentage();
            }

            @Override
            public boolean canPause() {
                return hasMediaPlayerControl.asMediaPlayerControl().canPause();
            }

            @Override
            public boolean canSeekBackward() {
                return hasMediaPlayerControl.asMediaPlayerControl().canSeekBackward();
            }

            @Override
            public boolean canSeekForward() {
                return hasMediaPlayerControl.asMediaPlayerControl().canSeekForward();
            }
        };

        // The wrapper always returns the same metrics object made above.
        return new HasPlaybackMetrics() {
            @Override
            public PlaybackMetrics getPlaybackMetrics() {
                return playbackMetrics;
            }
        };
    }
}
