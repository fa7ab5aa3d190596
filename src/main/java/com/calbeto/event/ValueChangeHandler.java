/*
 * Receives each ValueChangeEvent carrying a new value of type T.
 */
package com.calbeto.event;

public interface ValueChangeHandler<T> {
    void onValueChange(ValueChangeEvent<T> event);
}
