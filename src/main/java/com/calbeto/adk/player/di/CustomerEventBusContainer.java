package com.calbeto.adk.player.di;

import com.calbeto.adk.lifecycle.Lifecycle;
import com.calbeto.adk.player.event.api.EventDispatcher;

/**
 * The customer event bus as Player sees it: where listeners are added, and its lifecycle.
 */
public class CustomerEventBusContainer {
    private final EventDispatcher eventDispatcher;
    private final Lifecycle lifecycle;

    public CustomerEventBusContainer(EventDispatcher eventDispatcher, Lifecycle lifecycle) {
        this.eventDispatcher = eventDispatcher;
        this.lifecycle = lifecycle;
    }

    public EventDispatcher getEventDispatcher() {
        return eventDispatcher;
    }

    public Lifecycle getLifecycle() {
        return lifecycle;
    }
}
