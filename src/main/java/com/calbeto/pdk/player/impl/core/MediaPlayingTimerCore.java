package com.calbeto.pdk.player.impl.core;

import com.calbeto.event.HasValueChangeHandlers;
import com.calbeto.event.HasValueChangeHandlersTrait;
import com.calbeto.event.ValueChangeEvent;
import com.calbeto.pdk.player.api.MediaPlayingTimerStatus;

/**
 * The state of a media playing timer: each update fires a status while it plays. Not thread safe;
 * MediaPlayingTimerDefaultImpl calls it from its one executor thread only.
 */
public class MediaPlayingTimerCore {
    private HasValueChangeHandlers<MediaPlayingTimerStatus> statusChangeHandler = new HasValueChangeHandlersTrait<MediaPlayingTimerStatus>();
    private boolean playing = false;

    public MediaPlayingTimerCore() {
    }

    public void play() {
        playing = true;
    }

    public void pause() {
        playing = false;
    }

    public void update() {
        if (playing) {
            statusChangeHandler.fireEvent(new ValueChangeEvent<MediaPlayingTimerStatus>(new MediaPlayingTimerStatus()));
        }
    }

    /**
     * Stops and drops every handler, so no status fires after it.
     */
    public void destroy() {
        playing = false;
        statusChangeHandler = new HasValueChangeHandlersTrait<MediaPlayingTimerStatus>();
    }

    public HasValueChangeHandlers<MediaPlayingTimerStatus> getStatusChangeHandler() {
        return statusChangeHandler;
    }
}
