/*
 * Routes events to handlers registered for the event's type and to global handlers that receive
 * every event. Handlers for each type are kept in insertion order in lists keyed by type name.
 * dispatchEvent calls the handlers for the event's type first and then all global ones. destroy
 * empties both collections and drops the type map itself.
 */
package com.calbeto.communication.event;

import com.calbeto.communication.exception.InvalidParameterException;
import com.calbeto.util.ListUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventDispatcherImpl<E extends Event> implements EventDispatcher<E> {
    /**
     * A list is created the first time its type is added and stays in place, possibly empty, after
     * removals. Adding the same handler twice stores it twice, so it is then called twice per
     * event.
     */
    private Map<String, List<EventHandler<E>>> handlerMap = new HashMap<String, List<EventHandler<E>>>();
    private List<EventHandler<E>> globalHandlers = new ArrayList<EventHandler<E>>();

    @Override
    public void addEventListener(String eventName, EventHandler<E> handler) throws InvalidParameterException {
        if (eventName == null) {
            throw new InvalidParameterException("event type is null");
        } else if (handler == null) {
            throw new InvalidParameterException("event handler is null");
        }
        List<EventHandler<E>> list;
        if (!handlerMap.containsKey(eventName)) {
            list = new ArrayList<EventHandler<E>>();
            handlerMap.put(eventName, list);
        } else {
            list = handlerMap.get(eventName);
        }
        list.add(handler);
    }

    @Override
    public void removeEventListener(String eventName, EventHandler<E> handler) {
        if (!handlerMap.containsKey(eventName)) {
            return;
        }
        List<EventHandler<E>> list = handlerMap.get(eventName);
        // List.remove drops only the first equal entry, so a handler added twice stays registered
        // once.
        list.remove(handler);
    }

    @Override
    public boolean hasHandler(String type) {
        // Any global handler makes this true for every type, since global handlers receive all
        // events.
        return (handlerMap.containsKey(type) && handlerMap.get(type).size() > 0) || globalHandlers.size() > 0;
    }

    @Override
    public boolean hasHandler(String type, EventHandler<E> handler) {
        // While any global handler is registered, this returns true whatever handler is passed in.
        if (globalHandlers.size() > 0) {
            return true;
        }
        if (handlerMap.containsKey(type)) {
            List<EventHandler<E>> list = handlerMap.get(type);
            for (EventHandler<E> tempHandler : list) {
                // The comparison uses equals on the argument, so the handler passed in must be
                // non-null whenever this type has registered handlers.
                if (handler.equals(tempHandler)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void destroy() {
        if (handlerMap != null) {
            handlerMap.clear();
            handlerMap = null;
        }
        if (globalHandlers != null) {
            globalHandlers.clear();
        }
    }

    @Override
    public void dispatchEvent(E event) {
        String eventName = event.getType();
        if (handlerMap.containsKey(eventName)) {
            List<EventHandler<E>> list = ListUtil.copy(handlerMap.get(eventName));     // must copy only if the code below might remove an event handler
            for (EventHandler<E> handler : list) {
                handler.onEvent(event);
            }
        }
        // Global handlers run after the type-specific ones, in the order they were added,
        // iterating the stored list directly.
        for (EventHandler<E> handler : globalHandlers) {
            handler.onEvent(event);
        }
    }

    @Override
    public void addGlobalListener(EventHandler<E> handler) throws InvalidParameterException {
        globalHandlers.add(handler);
    }

    @Override
    public void removeGlobalListener(EventHandler<E> handler) {
        globalHandlers.remove(handler);
    }
}
