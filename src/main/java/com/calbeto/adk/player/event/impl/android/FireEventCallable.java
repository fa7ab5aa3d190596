/*
 * Holds a bus and an event; when an executor runs call(), it fires that event so handlers run on
 * the executor's thread, then returns null.
 */
package com.calbeto.adk.player.event.impl.android;

import com.calbeto.adk.player.event.impl.core.AdkEventBus;
import com.calbeto.pdk.eventbus.api.data.Event;

import java.util.concurrent.Callable;

/**
 * Hands one event to the AdkEventBus on the bus worker thread.
 */
public class FireEventCallable implements Callable<Void> {
    private final AdkEventBus adkEventBus;
    private final Event<?> event;

    public FireEventCallable(final AdkEventBus adkEventBus, final Event<?> event) {
        this.adkEventBus = adkEventBus;
        this.event = event;
    }

    @Override
    public Void call() {
        // fireEvent catches and logs each handler's RuntimeException, so those exceptions never
        // reach this call.
        adkEventBus.fireEvent(event);
        return null;
    }
}
