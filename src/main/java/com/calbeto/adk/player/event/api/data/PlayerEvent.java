package com.calbeto.adk.player.event.api.data;

import com.calbeto.pdk.eventbus.api.data.Event;

/**
 * An event the player hands to customer listeners.
 */
public abstract class PlayerEvent<H> extends Event<H> {

    public static class Type<H> extends Event.Type<H> {
    }

    @Override
    public abstract Type<H> getAssociatedType();
}
