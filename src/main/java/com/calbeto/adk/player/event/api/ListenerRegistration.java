package com.calbeto.adk.player.event.api;

/**
 * Returned when a listener is added; removes that listener again.
 */
public interface ListenerRegistration {
    void remove();
}
