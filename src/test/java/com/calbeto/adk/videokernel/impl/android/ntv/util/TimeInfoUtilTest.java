/*
 * Builds playback metrics that report 15 s played of a 60 s total, passes them to the time-info
 * helper in the content-playing state with both nullable arguments left null, and checks that the
 * aggregate fields come from the metrics while the clip duration keeps its default.
 */
package com.calbeto.adk.videokernel.impl.android.ntv.util;

import com.calbeto.adk.player.event.impl.core.MediaPlayingDispatcherDefaultImpl;
import com.calbeto.pdk.playback.api.metrics.HasPlaybackMetrics;
import com.calbeto.pdk.playback.api.metrics.PlaybackMetrics;
import com.calbeto.pdk.smil.api.shared.data.TimeInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TimeInfoUtilTest {

    @Test
    public void contentWithoutACurrentClipKeepsTheAggregateAndLeavesTheClipFieldsUnset() {
        HasPlaybackMetrics metrics = new HasPlaybackMetrics() {
            @Override
            public PlaybackMetrics getPlaybackMetrics() {
                return new PlaybackMetrics() {
                    public int getDuration() { return 60000; }
                    public int getCurrentPosition() { return 15000; }
                    public boolean isPlaying() { return true; }
                    public int getBufferPercentage() { return 0; }
                    public boolean canPause() { return true; }
                    public boolean canSeekBackward() { return true; }
                    public boolean canSeekForward() { return true; }
                };
            }
        };

        // The same metrics object is passed twice, and the position argument matches the metrics'
        // 15000 ms, so the source file time must echo 15000.
        TimeInfo timeInfo = new TimeInfoUtil(metrics, MediaPlayingDispatcherDefaultImpl.State.PLAYING_CONTENT, metrics, null, null, 15000).getTimeInfo();

        // 15000 of 60000 ms is a quarter, which gives 25 percent.
        assertEquals(25, timeInfo.getPercentCompleteAggregate());
        assertEquals(15000, timeInfo.getSourceFileTime());
        assertEquals(0, timeInfo.getDuration());
    }
}
