package com.calbeto.adk.videokernel.api;

/**
 * Called on each timer tick with the expected media duration, or -1 when none is known.
 */
public interface TimerUpdater {
    public void update(long expectedMediaDuration);
}
