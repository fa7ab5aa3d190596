/*
 * Carries the starting release's playlist to onReleaseStart handlers. The bus selects them by the
 * identity of TYPE and calls dispatch once per handler.
 */
package com.calbeto.adk.player.event.api.data;

import com.calbeto.pdk.smil.api.shared.data.Playlist;

/**
 * A release starts playing; carries its playlist.
 */
public class ReleaseStartEvent extends PlayerEvent<ReleaseStartEvent.Handler> {

    public interface Handler {
        void onReleaseStart(final ReleaseStartEvent event);
    }

    public static final Type<Handler> TYPE = new Type<Handler>();

    private final Playlist playlist;

    public ReleaseStartEvent(final Playlist playlist) {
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
        handler.onReleaseStart(this);
    }
}
