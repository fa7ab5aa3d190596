package com.calbeto.communication.event;

import com.calbeto.communication.exception.InvalidParameterException;

/** A device for handling events for a particular entity.
 *
 */
public interface EventDispatcher<E extends Event> {
    /**
     * Allows you to add an event handler for a specific event.
     */
    public void addEventListener(String eventName, EventHandler<E> callBack) throws InvalidParameterException;

    /**
     * Allows you to add an global event handler which will receive notification of all
     * events while this is still active.
     *
     * @param callBack The callback function which should get notified as events occur
     */
    public void addGlobalListener(EventHandler<E> callBack) throws InvalidParameterException;

    /**
     * Allows you to remove an global event listener
     * @param callBack The callback function to remove
     */
    public void removeGlobalListener(EventHandler<E> callBack);

    /** Allows you to remove an event handler for a specific event */
    public void removeEventListener(String eventName, EventHandler<E> callBack);

    /**
     * Allows you to see if an event handler exists for this event dispatcher for a given event
     * for a specific handler.
     *
     * @param eventType indicates which event type that we are interested in
     * @param callBack the handler that we want to determine exists
     * @return true if the handler is already registered on this event dispatcher, false otherwise
     */
    public boolean hasHandler(String eventType, EventHandler<E> callBack);

    /**
     * Allows you to see if an event handler exists for this event dispatcher for a given event
     * @param eventType indicates which event type that we are interested in
     * @return true if the handler is already registered on this event dispatcher, false otherwise
     */
    public boolean hasHandler(String eventType);

    /** Unregisters all callbacks currently held by this listener */
    public void destroy();

    /** Dispatches the given event. In most cases the event type should be set by the EventListener
     * implementation. However there may be instances where it is necessary to dispatch an event with
     * a custom event type. In order to do this, pass in any type of object which implements the
     * Event interface, then set the Event.type to the value that you desire. Note, this should only
     * occur in custom use cases. Do not change this value if you are calling the dispatchEvent()
     * method on an instance of the EventListener interface.
     */
    public void dispatchEvent(E event);

}
