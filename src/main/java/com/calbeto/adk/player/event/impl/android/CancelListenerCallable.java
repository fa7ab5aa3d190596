package com.calbeto.adk.player.event.impl.android;

import com.calbeto.event.HandlerRegistration;

import java.util.concurrent.Callable;

/**
 * Removes a handler from the AdkEventBus on the bus worker thread.
 */
public class CancelListenerCallable implements Callable<Void> {
    private final HandlerRegistration handlerRegistration;

    public CancelListenerCallable(final HandlerRegistration handlerRegistration) {
        this.handlerRegistration = handlerRegistration;
    }

    @Override
    public Void call() {
        handlerRegistration.removeHandler();
        return null;
    }
}
