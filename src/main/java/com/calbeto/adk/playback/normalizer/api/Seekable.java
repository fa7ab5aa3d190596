package com.calbeto.adk.playback.normalizer.api;

import com.calbeto.adk.lifecycle.HasLifecycle;
import com.calbeto.event.HasValueChangeHandlers;

/**
 * An object that knows how to seek.
 */
public interface Seekable extends HasLifecycle {

    /**
     * Start blocking the seeker.
     *
     * @param eventId id of the blocking event
     */
    public void blockingEventStart(String eventId);

    /**
     * Finish events blocking the seeker.
     *
     * @param eventId id of the blocking event
     */
    public void blockingEventEnd(String eventId);

    /**
     * Returns the current position in milliseconds
     */
    public int getCurrentPosition();

    /**
     * Seek to the position given.
     *
     * @param millis position in milliseconds to seek to
     */
    public void seekTo(final int millis);

    /**
     * Finish a seek, unlock the seek lock and fire
     * {@link com.calbeto.adk.playback.normalizer.api.SeekSuccessEvent}
     * logical events.
     */
    public void seekToFinished(final int epSeekToPosition);

    /**
     * Notifies us that playback has started,
     * lets the seeker fire events.
     */
    public void playbackStarted();

    /**
     * Notifies this seekable that playback has stopped,
     * stops the firing of events.
     */
    public void playbackStopped();

    /**
     * Resets the seek state.
     */
    public void reset();

    /**
     * Is this seekable/seek state resetting.
     * 
     * @return resetting state, true when resetting, false otherwise
     */
    public boolean isResetting();


    /**
     * Source of {@link SeekSuccessEvent}s to add handlers to.
     */
    public HasValueChangeHandlers<SeekSuccessEvent> getSeekSuccessHandler();
    
}
