/*
 * Pushes the absolute end time of the content sequence's final item to the video implementation's
 * timer updater on every status change of the media playing timer. It sends -1 when there is no
 * such item. The listener is registered in the constructor and removed only in destroy, and this
 * object serves as its own lifecycle.
 */
package com.calbeto.adk.videokernel.impl.core;

import com.calbeto.adk.lifecycle.HasLifecycle;
import com.calbeto.adk.lifecycle.Lifecycle;
import com.calbeto.adk.videokernel.api.VideoImplementation;
import com.calbeto.event.HandlerRegistration;
import com.calbeto.event.ValueChangeEvent;
import com.calbeto.event.ValueChangeHandler;
import com.calbeto.pdk.contentsequencer.api.ContentSequencer;
import com.calbeto.pdk.contentsequencer.api.data.Sequence;
import com.calbeto.pdk.contentsequencer.api.data.Track;
import com.calbeto.pdk.player.api.MediaPlayingTimer;
import com.calbeto.pdk.player.api.MediaPlayingTimerStatus;

import javax.inject.Inject;

public class VideoImplementationTimer implements HasLifecycle,
        Lifecycle {

    private final HandlerRegistration mediaPlayingTimerHandlerRegistration;
    private final ContentSequencer contentSequencer;

    @Inject
    public VideoImplementationTimer(final VideoImplementation videoImplementation, MediaPlayingTimer mediaPlayingTimer, final ContentSequencer contentSequencer) {
        this.contentSequencer = contentSequencer;
        mediaPlayingTimerHandlerRegistration = mediaPlayingTimer.getStatusChangeHandler().addValueChangeHandler(new ValueChangeHandler<MediaPlayingTimerStatus>() {
            @Override
            public void onValueChange(ValueChangeEvent<MediaPlayingTimerStatus> mediaPlayingTimerStatusValueChangeEvent) {
                // The sequence is read again on each status change, so the value always reflects
                // the current last track. Only the last content of the last track counts: for
                // three tracks where the third holds two items, the second item's absolute end
                // time is sent.
                Sequence sequence = contentSequencer.getSequence();
                if (sequence.size() > 0) {
                    Track track = sequence.getTrack(sequence.size() - 1);
                    if (track.size() > 0) {
                        videoImplementation.asTimerUpdater().update(track.getContent(track.size() - 1).getAbsoluteEndTime());
                    } else {
                        // -1 stands for no end time; it is used both for an empty last track and
                        // for an empty sequence.
                        videoImplementation.asTimerUpdater().update(-1L);
                    }
                } else {
                    videoImplementation.asTimerUpdater().update(-1L);
                }
            }
        });
    }

    /**
     * Returning itself makes this class's own destroy the lifecycle's teardown step.
     */
    @Override
    public Lifecycle getLifecycle() {
        return this;
    }

    @Override
    public void destroy() {
        // Detaches the status listener, so no further end times reach the video implementation.
        mediaPlayingTimerHandlerRegistration.removeHandler();
    }

}
