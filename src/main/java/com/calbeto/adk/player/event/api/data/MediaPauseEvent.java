/*
 * Carries a clip to customer pause handlers. The bus picks those handlers by TYPE and calls
 * dispatch on each one, which forwards the event to onMediaPause.
 */
package com.calbeto.adk.player.event.api.data;

import com.calbeto.pdk.smil.api.shared.data.Clip;

/**
 * A customer pause is confirmed by the playback position; carries the current content clip.
 */
public class MediaPauseEvent extends PlayerEvent<MediaPauseEvent.Handler> {

    public interface Handler {
        void onMediaPause(final MediaPauseEvent event);
    }

    /**
     * There is one shared key per event class. AdkEventBus matches handlers by identity, so
     * handlers must be added under this exact instance.
     */
    public static final Type<Handler> TYPE = new Type<Handler>();

    private final Clip clip;

    public MediaPauseEvent(final Clip clip) {
        this.clip = clip;
    }

    public Clip getClip() {
        return clip;
    }

    @Override
    public Type<Handler> getAssociatedType() {
        return TYPE;
    }

    @Override
    public void dispatch(final Handler handler) {
        handler.onMediaPause(this);
    }
}
