package com.calbeto.communication.event;

/** The event object that is passed to an event listener method when the event occurs.
 *
 */
public interface Event {
    /** Returns the type of event which has occurred, e.g. "itemChange".
     * @return The event type.
     */
    public String getType();

    /** Sets the event type. This should only be used if the Event object being
     * used is one which implements this class.
     * @param type The event type.
     */
    public void setType(String type);

    /** Allows you to privately dispatch an event. This ensures that the event will
     * be run to completion before other events can be dispatched.
     */
    public void dispatch(EventHandler<Event> handler);

    /** Returns the object where the event originated.
     */
    public Object getSource();

    /** Sets the event source. This should only be used if the Event object being
     * used is one which implements this class.
     */
    public void setSource(Object source);

    /**
     * Returns any custom object assigned to the event. For example if an error
     * occurred when loading a media clip, you could return an Error object.
     */
    public Object getData();

}
