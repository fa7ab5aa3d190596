/*
 * Bundles the customer event dispatcher and its lifecycle into one CustomerEventBusContainer that
 * Player can read both from.
 */
package com.calbeto.adk.player.di;

import com.calbeto.adk.lifecycle.Lifecycle;
import com.calbeto.adk.player.event.api.EventDispatcher;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

public class CustomerEventBusProvider implements Provider<CustomerEventBusContainer> {
    private final EventDispatcher eventDispatcher;
    private final Lifecycle lifecycle;

    @Inject
    public CustomerEventBusProvider(@Named("CustomerEventDispatcher") EventDispatcher eventDispatcher,
                                    @Named("CustomerEventBusLifecycle") Lifecycle lifecycle) {
        this.eventDispatcher = eventDispatcher;
        this.lifecycle = lifecycle;
    }

    @Override
    public CustomerEventBusContainer get() {
        // Each get returns a new container that holds the same two injected instances.
        return new CustomerEventBusContainer(eventDispatcher, lifecycle);
    }
}
