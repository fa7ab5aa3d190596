package com.calbeto.adk.player.event.api.data;

import com.calbeto.pdk.smil.api.shared.data.Clip;

/**
 * A content clip or an ad starts playing; the clip may be null when it could not be resolved.
 */
public class MediaStartEvent extends PlayerEvent<MediaStartEvent.Handler> {

    public interface Handler {
        void onMediaStart(final MediaStartEvent event);
    }

    public static final Type<Handler> TYPE = new Type<Handler>();

    private final Clip clip;

    public MediaStartEvent(final Clip clip) {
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
        handler.onMediaStart(this);
    }
}
