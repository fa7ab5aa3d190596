package com.calbeto.communication.event;

/** Receives the events it was added for.
 *
 */
public interface EventHandler<E> {
    public void onEvent(E event);
}
