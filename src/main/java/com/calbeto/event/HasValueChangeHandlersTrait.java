package com.calbeto.event;

import com.calbeto.util.log.debug.Debug;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps value change handlers and calls them, in the order they were added, on the thread that
 * fires. Handlers may be added, fired and removed from any thread, and may remove themselves
 * while an event is being fired.
 */
public class HasValueChangeHandlersTrait<T> implements HasValueChangeHandlers<T> {
    private final List<ValueChangeHandler<T>> handlers = new CopyOnWriteArrayList<ValueChangeHandler<T>>();

    public HasValueChangeHandlersTrait() {
    }

    @Override
    public HandlerRegistration addValueChangeHandler(final ValueChangeHandler<T> handler) {
        // a wrapper per registration, so adding one handler twice and removing once removes one
        final ValueChangeHandler<T> registered = new ValueChangeHandler<T>() {
            @Override
            public void onValueChange(final ValueChangeEvent<T> event) {
                handler.onValueChange(event);
            }
        };
        handlers.add(registered);

        return new HandlerRegistration() {
            @Override
            public void removeHandler() {
                handlers.remove(registered);
            }
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public void fireEvent(final PLEvent<?> event) {
        final ValueChangeEvent<T> valueChangeEvent = (ValueChangeEvent<T>) event;
        for (final ValueChangeHandler<T> handler : handlers) {
            try {
                handler.onValueChange(valueChangeEvent);
            } catch (final RuntimeException e) {
                Debug.get().error("value change handler failed: " + e, getClass().getSimpleName());
            }
        }
    }
}
