package com.calbeto.adk.playback.normalizer.impl.core;

/**
 * Simple seeking interface with a position.
 */
public interface CanSeek {

    /**
     * Positions are plain ints, so seekTo can only address the int range.
     */
    public int getCurrentPosition();

    public void seekTo(final int currentPosition);

    public boolean isSeeking();

    public void stop();

    public void start();
}
