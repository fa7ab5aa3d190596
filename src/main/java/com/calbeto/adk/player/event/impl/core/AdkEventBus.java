package com.calbeto.adk.player.event.impl.core;

import com.calbeto.event.HandlerRegistration;
import com.calbeto.pdk.eventbus.api.data.Event;
import com.calbeto.util.log.debug.Debug;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps handlers per event Type (by identity) and hands each fired event to the handlers of its
 * type, in the order they were added. Not thread safe: AdkEventBusAndroidImpl calls it from its
 * one worker thread only.
 */
public class AdkEventBus {
    private final Map<Event.Type<?>, List<Object>> handlers = new IdentityHashMap<Event.Type<?>, List<Object>>();

    public AdkEventBus() {
    }

    public <H> HandlerRegistration addHandler(final Event.Type<H> type, final H handler) {
        List<Object> typeHandlers = handlers.get(type);
        if (typeHandlers == null) {
            typeHandlers = new ArrayList<Object>();
            handlers.put(type, typeHandlers);
        }
        typeHandlers.add(handler);
        final List<Object> registeredIn = typeHandlers;
        return new HandlerRegistration() {
            @Override
            public void removeHandler() {
                registeredIn.remove(handler);
            }
        };
    }

    @SuppressWarnings("unchecked")
    public void fireEvent(final Event<?> event) {
        final List<Object> typeHandlers = handlers.get(event.getAssociatedType());
        if (typeHandlers == null) {
            return;
        }
        // a copy, so a handler may add or remove handlers while the event is dispatched
        for (final Object handler : new ArrayList<Object>(typeHandlers)) {
            try {
                ((Event<Object>) event).dispatch(handler);
            } catch (final RuntimeException e) {
                // one failing handler neither stops the others nor the bus
                Debug.get().error("ADK event bus handler failed: " + e, getClass().getSimpleName());
            }
        }
    }
}
