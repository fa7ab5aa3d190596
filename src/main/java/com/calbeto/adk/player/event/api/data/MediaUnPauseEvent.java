package com.calbeto.adk.player.event.api.data;

import com.calbeto.pdk.smil.api.shared.data.Clip;

/**
 * A customer start after a pause is confirmed by the playback position; carries the current content clip.
 */
public class MediaUnPauseEvent extends PlayerEvent<MediaUnPauseEvent.Handler> {

    public interface Handler {
        void onMediaUnPause(final MediaUnPauseEvent event);
    }

    public static final Type<Handler> TYPE = new Type<Handler>();

    private final Clip clip;

    public MediaUnPauseEvent(final Clip clip) {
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
        handler.onMediaUnPause(this);
    }
}
