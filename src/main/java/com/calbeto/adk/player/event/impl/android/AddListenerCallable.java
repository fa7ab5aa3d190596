/*
 * Wraps one addHandler call on an AdkEventBus so that an executor can run it. call() performs the
 * registration on whichever thread runs it and returns the resulting HandlerRegistration inside an
 * AddListenerPayload.
 */
package com.calbeto.adk.player.event.impl.android;

import com.calbeto.adk.player.event.api.data.PlayerEvent;
import com.calbeto.adk.player.event.impl.core.AdkEventBus;

import java.util.concurrent.Callable;

/**
 * Adds a handler to the AdkEventBus on the bus worker thread.
 */
public class AddListenerCallable implements Callable<AddListenerPayload> {
    private final Callable<AddListenerPayload> addHandler;

    public <H> AddListenerCallable(final AdkEventBus adkEventBus, final PlayerEvent.Type<H> type, final H handler) {
        // The type and handler are captured here, so H is checked once in the generic constructor
        // and the class itself needs no type parameter.
        addHandler = new Callable<AddListenerPayload>() {
            @Override
            public AddListenerPayload call() {
                return new AddListenerPayload(adkEventBus.addHandler(type, handler));
            }
        };
    }

    @Override
    public AddListenerPayload call() throws Exception {
        return addHandler.call();
    }
}
