/*
 * Gives access to the dispatcher that takes event listeners, as ExampleActivity uses on Player.
 */
package com.calbeto.adk.player.event.api;

public interface HasEventDispatcher {
    EventDispatcher asEventDispatcher();
}
