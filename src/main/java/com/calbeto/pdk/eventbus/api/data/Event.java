package com.calbeto.pdk.eventbus.api.data;

/**
 * An event for handlers of type H. The bus finds the handlers by the event's associated Type, and
 * dispatch calls the one handler method.
 */
public abstract class Event<H> {

    /**
     * Marks one kind of event; handlers are keyed by the Type instance itself.
     */
    public static class Type<H> {
    }

    public abstract Type<H> getAssociatedType();

    public abstract void dispatch(H handler);
}
