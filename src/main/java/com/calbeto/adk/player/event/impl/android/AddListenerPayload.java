package com.calbeto.adk.player.event.impl.android;

import com.calbeto.event.HandlerRegistration;

/**
 * Result of an AddListenerCallable: the registration of the handler on the AdkEventBus.
 */
public class AddListenerPayload {
    private final HandlerRegistration listenerRegistration;

    public AddListenerPayload(final HandlerRegistration listenerRegistration) {
        this.listenerRegistration = listenerRegistration;
    }

    public HandlerRegistration getListenerRegistration() {
        return listenerRegistration;
    }
}
