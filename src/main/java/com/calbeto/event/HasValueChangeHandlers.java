/*
 * Lets handlers for values of type T be added, each removable through its HandlerRegistration, and
 * lets events be fired to them.
 */
package com.calbeto.event;

public interface HasValueChangeHandlers<T> {
    HandlerRegistration addValueChangeHandler(ValueChangeHandler<T> handler);

    void fireEvent(PLEvent<?> event);
}
