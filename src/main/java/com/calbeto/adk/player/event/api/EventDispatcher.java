/*
 * Registers a handler for one event type; the type's parameter fixes the handler interface.
 */
package com.calbeto.adk.player.event.api;

import com.calbeto.adk.player.event.api.data.PlayerEvent;

public interface EventDispatcher {
    <H> ListenerRegistration addEventListener(PlayerEvent.Type<H> type, H handler);
}
