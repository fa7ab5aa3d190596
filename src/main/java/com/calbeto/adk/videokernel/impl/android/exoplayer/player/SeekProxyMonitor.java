/*
 * Reports when a seek has really finished by polling the player's position on one background
 * thread every 100 ms. initSeek moves the monitor to SEEKING. When the position is within 800 ms
 * of the target, it fires a seek-complete event with true and moves to POST_SEEK. When playback
 * passes the target, it fires one with false and returns to NOT_SEEKING, and the next poll cancels
 * the task. During a seek, getCurrentPosition reports the target rather than the player's
 * position.
 */
package com.calbeto.adk.videokernel.impl.android.exoplayer.player;

import android.widget.MediaController;

import com.calbeto.adk.lifecycle.Lifecycle;
import com.calbeto.event.ValueChangeEvent;
import com.calbeto.pdk.playback.api.HasPlaybackStatusHandler;
import com.calbeto.pdk.playback.api.data.PlaybackSeekComplete;
import com.calbeto.util.log.debug.Debug;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SeekProxyMonitor
 implements Lifecycle {
    private MediaController.MediaPlayerControl control;
    private Runnable monitorTask;
    /**
     * -1 means there is no target; the value returns to -1 whenever the state goes back to
     * NOT_SEEKING.
     */
    private int seekPosition = -1;
    /**
     * A single thread serves the object's whole life; once destroy shuts it down, startMonitor can
     * no longer schedule work.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    private ScheduledFuture<?> monitorHandle;

    private enum SeekState {NOT_SEEKING, SEEKING, POST_SEEK};
    private SeekState state = SeekState.NOT_SEEKING;

    private void log(String msg, SeekState state) {
        Debug.get().info(msg + " with state " + state, getClass().getSimpleName());
    }

    public SeekProxyMonitor(final HasPlaybackStatusHandler hasPlaybackStatusHandler) {
        this.monitorTask = new Runnable() {
            @Override
            public void run() {
                if (state == SeekState.SEEKING) {
                    int currentPosition = control.getCurrentPosition();
                    // Example: with a target of 30000, a reported position of 29400 gives a diff
                    // of 600, under 800, so the seek counts as landed; a position of 28000 gives
                    // 2000, so polling continues.
                    int diff = Math.abs(currentPosition - seekPosition);
                    if (diff < 800) {
                        log("Switching to post seek", state);
                        PlaybackSeekComplete seekComplete = new PlaybackSeekComplete(true);
                        hasPlaybackStatusHandler.getOnSeekCompleteHandler().fireEvent(
                                new ValueChangeEvent<PlaybackSeekComplete>(seekComplete));
                        state = SeekState.POST_SEEK;
                    }

                } else if (state == SeekState.POST_SEEK) {
                    // The comparison is strict, so playback must move past the target, not just
                    // reach it, before the seek is treated as over.
                    if (control.getCurrentPosition() > seekPosition) {
                        log("Switching to not seeking", state);
                        PlaybackSeekComplete seekComplete = new PlaybackSeekComplete(false);
                        hasPlaybackStatusHandler.getOnSeekCompleteHandler().fireEvent(
                                new ValueChangeEvent<PlaybackSeekComplete>(seekComplete));

                        state = SeekState.NOT_SEEKING;
                        seekPosition = -1;
                    }

                } else {
                    log("Nice stopping monitor", state);
                    monitorHandle.cancel(false);
                }
            }
        };
    }


    public void setControl(MediaController.MediaPlayerControl control) {
        this.control = control;
    }

    /**
     * Requires setControl first; the player seeks and tracking then restarts for the new target.
     */
    public void seekTo(int position) {
        log("SeekTo", state);
        control.seekTo(position);
        initSeek(position);
    }
    
    public void initSeek(int position) {
        log("initSeek", state);
        this.seekPosition = position;
        this.state = SeekState.SEEKING;
        startMonitor();
    }

    public int getCurrentPosition() {
        int retVal = -1;
        // The player is read only when no seek is in progress, and -1 is returned if no control
        // has been set. Example: during a seek to 30000 this returns 30000 even while the player
        // still reports 12000.
        if (this.state == SeekState.NOT_SEEKING) {
            if (control == null) {
                return retVal;
            }
            retVal = control.getCurrentPosition();
        } else {
            retVal = seekPosition;
        }
        log("getCurrentPosition returning " + retVal, state);
        return retVal;
    }

    public void reset() {
        log("reset", state);
        seekPosition = -1;
        state = SeekState.NOT_SEEKING;
        stopMonitor();
    }

    private void startMonitor() {
        log("startMonitor", state);
        // Cancelling any earlier task first keeps at most one poller running, so a new seek
        // replaces an unfinished one.
        stopMonitor();
        monitorHandle = scheduler.scheduleAtFixedRate(monitorTask, 0, 100, TimeUnit.MILLISECONDS);
    }
    
    private void stopMonitor() {
        if (monitorHandle != null ) {
            log("Force stopping monitor", state);
            monitorHandle.cancel(true);
        } else {
            log("Skipping stop monitor", state);
        }
    }

    @Override
    public void destroy() {
        stopMonitor();
        scheduler.shutdown();
        try {
            // Waits up to 60 seconds for a running poll to end before forcing shutdown; an
            // interrupt forces it at once.
            if (!scheduler.awaitTermination(60, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            } 
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
        }
        monitorTask = null;
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }
}
