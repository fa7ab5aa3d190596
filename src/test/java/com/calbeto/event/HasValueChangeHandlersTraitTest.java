/*
 * Registers string handlers on the value-change trait and records what each hears as name:value,
 * checking delivery order and removal, and that one handler failing or removing itself during a
 * fire leaves the rest running.
 */
package com.calbeto.event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HasValueChangeHandlersTraitTest {
    private final HasValueChangeHandlersTrait<String> trait = new HasValueChangeHandlersTrait<String>();
    private final List<String> heard = new ArrayList<String>();

    /**
     * Each handler appends its name and the event value to the shared list, so the list shows both
     * order and which firings reached whom.
     */
    private HandlerRegistration add(final String name) {
        return trait.addValueChangeHandler(new ValueChangeHandler<String>() {
            @Override
            public void onValueChange(final ValueChangeEvent<String> event) {
                heard.add(name + ":" + event.getValue());
            }
        });
    }

    @Test
    public void firesInOrderUntilRemoved() {
        final HandlerRegistration first = add("first");
        add("second");
        trait.fireEvent(new ValueChangeEvent<String>("a"));
        first.removeHandler();
        // Removing an already removed handler must be harmless, since the second handler still
        // hears b.
        first.removeHandler();
        trait.fireEvent(new ValueChangeEvent<String>("b"));

        assertEquals("[first:a, second:a, second:b]", heard.toString());
    }

    @Test
    public void handlerRemovingItselfWhileFiringAndAThrowingOneDoNotStopTheOthers() {
        // A one-slot array lets the anonymous handler reach its own registration, which exists
        // only after the add call returns.
        final HandlerRegistration[] self = new HandlerRegistration[1];
        self[0] = trait.addValueChangeHandler(new ValueChangeHandler<String>() {
            @Override
            public void onValueChange(final ValueChangeEvent<String> event) {
                heard.add("once:" + event.getValue());
                self[0].removeHandler();
                throw new IllegalStateException("fails after removing itself");
            }
        });
        add("after");
        trait.fireEvent(new ValueChangeEvent<String>("a"));
        trait.fireEvent(new ValueChangeEvent<String>("b"));

        // fireEvent did not rethrow, and once: appears only for a.
        assertEquals("[once:a, after:a, after:b]", heard.toString());
    }
}
