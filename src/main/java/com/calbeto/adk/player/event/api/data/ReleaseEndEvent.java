/*
 * Carries the finished release's playlist to onReleaseEnd handlers. The bus selects them by the
 * identity of TYPE and calls dispatch once per handler.
 */
package com.calbeto.adk.player.event.api.data;

import com.calbeto.pdk.smil.api.shared.data.Playlist;

/**
 * A release has played to its end; carries its playlist.
 */
public class ReleaseEndEvent extends PlayerEvent<ReleaseEndEvent.Handler> {

    public interface Handler {
        void onReleaseEnd(final ReleaseEndEvent event);
    }

    public static final Type<Handler> TYPE = new Type<Handler>();

    private final Playlist playlist;

    public ReleaseEndEvent(final Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    @Override
    public Type<Handler> getAssociatedType() {
        return TYPE;
    }

    /**
     * The bus calls this once per registered handler; if one handler throws a RuntimeException,
     * AdkEventBus logs it and the remaining handlers still run.
     */
    @Override
    public void dispatch(final Handler handler) {
        handler.onReleaseEnd(this);
    }
}
