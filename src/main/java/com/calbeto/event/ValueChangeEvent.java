package com.calbeto.event;

/**
 * Carries a new value to the ValueChangeHandlers.
 */
public class ValueChangeEvent<T> extends PLEvent<ValueChangeHandler<T>> {
    private final T value;

    public ValueChangeEvent(final T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
