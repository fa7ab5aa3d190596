/*
 * Carries the current times to onMediaPlaying handlers. getAssociatedType returns the shared TYPE
 * that the bus uses to pick handlers, and dispatch makes the single call to each one.
 */
package com.calbeto.adk.player.event.api.data;

import com.calbeto.pdk.smil.api.shared.data.TimeInfo;

/**
 * Sent while media plays, with the current times.
 */
public class MediaPlayingEvent extends PlayerEvent<MediaPlayingEvent.Handler> {

    public interface Handler {
        void onMediaPlaying(final MediaPlayingEvent event);
    }

    /**
     * AdkEventBus compares this key by identity, so a handler registered under another Type
     * instance never receives these events.
     */
    public static final Type<Handler> TYPE = new Type<Handler>();

    private final TimeInfo timeInfo;

    public MediaPlayingEvent(final TimeInfo timeInfo) {
        this.timeInfo = timeInfo;
    }

    public TimeInfo getTimeInfo() {
        return timeInfo;
    }

    @Override
    public Type<Handler> getAssociatedType() {
        return TYPE;
    }

    @Override
    public void dispatch(final Handler handler) {
        handler.onMediaPlaying(this);
    }
}
