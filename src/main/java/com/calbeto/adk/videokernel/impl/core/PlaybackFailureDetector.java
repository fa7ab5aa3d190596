/*
 * Watches for playback that neither gets prepared nor reports an error within a timeout, with the
 * caller polling it for the current time. The constructor attaches listeners to the status
 * handler's error and prepared events, and either event ends the watch. updateCurrentTime compares
 * elapsed time against the timeout and, on expiry, queues a synthesized error. finish detaches the
 * listeners and only then fires any queued errors on the status handler's error handler.
 */
package com.calbeto.adk.videokernel.impl.core;

import com.calbeto.event.HandlerRegistration;
import com.calbeto.event.ValueChangeEvent;
import com.calbeto.event.ValueChangeHandler;
import com.calbeto.pdk.playback.api.HasPlaybackStatusHandler;
import com.calbeto.pdk.playback.api.data.PlaybackError;
import com.calbeto.pdk.playback.api.data.PlaybackPrepared;

import java.util.ArrayList;
import java.util.List;

public class PlaybackFailureDetector {

    /**
     * Set to false by a prepared or error event, by expiry in updateCurrentTime, or by finish;
     * nothing in this class ever sets it back to true.
     */
    private boolean running = true;
    private final List<HandlerRegistration> handlerRegistrations = new ArrayList<HandlerRegistration>();
    private final long timeout;
    private final long startedTime;
    private final HasPlaybackStatusHandler hasPlaybackStatusHandler;
    private final List<PlaybackError> playbackErrorQueue = new ArrayList<PlaybackError>();

    public PlaybackFailureDetector(long timeout, long startedTime, HasPlaybackStatusHandler hasPlaybackStatusHandler) {
        this.timeout = timeout;
        this.startedTime = startedTime;
        this.hasPlaybackStatusHandler = hasPlaybackStatusHandler;
        // Any error event ends the watch, so no timeout error is queued after it.
        handlerRegistrations.add(hasPlaybackStatusHandler.getOnErrorHandler().addValueChangeHandler(new ValueChangeHandler<PlaybackError>() {
            @Override
            public void onValueChange(ValueChangeEvent<PlaybackError> playbackErrorValueChangeEvent) {
                running = false;
            }
        }));
        handlerRegistrations.add(hasPlaybackStatusHandler.getOnPreparedHandler().addValueChangeHandler(new ValueChangeHandler<PlaybackPrepared>() {
            @Override
            public void onValueChange(ValueChangeEvent<PlaybackPrepared> playbackPreparedValueChangeEvent) {
                running = false;
            }
        }));
    }

    /**
     * Returns whether the watch is still active, so the caller can stop polling on false. Elapsed
     * time must strictly exceed the timeout: with startedTime 1000 and timeout 5000, a currentTime
     * of 6000 keeps running, while 6001 queues an error and returns false.
     */
    public boolean updateCurrentTime(long currentTime) {
        if (running) {
            if (currentTime - startedTime > timeout) {
                // The error is only queued here; listeners receive it when finish is called.
                playbackErrorQueue.add(new PlaybackError(0, 0));
                running = false;
            }
        }
        return running;
    }

    public void finish() {
        running = false;
        // Registrations are removed before the queued errors are fired, so this detector's own
        // error listener is already detached when its timeout error is dispatched.
        while (!handlerRegistrations.isEmpty()) {
            handlerRegistrations.remove(0).removeHandler();
        }
        while (!playbackErrorQueue.isEmpty()) {
            hasPlaybackStatusHandler.getOnErrorHandler().fireEvent(new ValueChangeEvent<PlaybackError>(playbackErrorQueue.remove(0)));
        }
    }
}
