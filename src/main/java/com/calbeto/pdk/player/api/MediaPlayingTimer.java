package com.calbeto.pdk.player.api;

import com.calbeto.adk.lifecycle.HasLifecycle;
import com.calbeto.event.HasValueChangeHandlers;

/**
 * Timer that can be played and paused, reports its status through value change handlers, and is
 * torn down through its lifecycle.
 */
public interface MediaPlayingTimer extends HasLifecycle {

    /**
     * Puts the media playing timer into play state
     */
    void play();

    /**
     * Puts the media playing timer into pause state
     */
    void pause();

    /**
     * Get the status change handler allowing clients to listen to status events
     *
     * @return the status change handler
     */
    HasValueChangeHandlers<MediaPlayingTimerStatus> getStatusChangeHandler();
}
