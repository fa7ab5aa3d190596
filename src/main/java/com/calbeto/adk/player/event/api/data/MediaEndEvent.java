package com.calbeto.adk.player.event.api.data;

import com.calbeto.pdk.smil.api.shared.data.Clip;

/**
 * A content clip or an ad has ended; the clip may be null when it could not be resolved.
 */
public class MediaEndEvent extends PlayerEvent<MediaEndEvent.Handler> {

    public interface Handler {
        void onMediaEnd(final MediaEndEvent event);
    }

    public static final Type<Handler> TYPE = new Type<Handler>();

    private final Clip clip;

    public MediaEndEvent(final Clip clip) {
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
        handler.onMediaEnd(this);
    }
}
