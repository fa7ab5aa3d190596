/*
 * Carries the SeekInfo of a finished seek to onMediaSeek handlers. The bus finds them through TYPE
 * and hands the event to each one through dispatch.
 */
package com.calbeto.adk.player.event.api.data;

import com.calbeto.pdk.smil.api.shared.data.SeekInfo;

/**
 * A customer seek has completed; carries the times before and after it.
 */
public class MediaSeekEvent extends PlayerEvent<MediaSeekEvent.Handler> {

    public interface Handler {
        void onMediaSeek(final MediaSeekEvent event);
    }

    public static final Type<Handler> TYPE = new Type<Handler>();

    /**
     * Holds whatever the sender passed, null included; the constructor does no check.
     */
    private final SeekInfo seekInfo;

    public MediaSeekEvent(final SeekInfo seekInfo) {
        this.seekInfo = seekInfo;
    }

    public SeekInfo getSeekInfo() {
        return seekInfo;
    }

    @Override
    public Type<Handler> getAssociatedType() {
        return TYPE;
    }

    @Override
    public void dispatch(final Handler handler) {
        handler.onMediaSeek(this);
    }
}
