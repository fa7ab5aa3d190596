/*
 * Tests the Android event bus. A listener must hear only its own event type, in firing order, and
 * nothing after its registration is removed. A handler that throws must not keep the other
 * handlers or later events from running. Each test destroys the bus before reading heard, the same
 * step DispatcherTestSupport uses to run the queued events.
 */
package com.calbeto.adk.player.event.impl.android;

import com.calbeto.adk.player.event.api.ListenerRegistration;
import com.calbeto.adk.player.event.api.data.MediaEndEvent;
import com.calbeto.adk.player.event.api.data.MediaStartEvent;
import com.calbeto.pdk.error.impl.HasPlayerExceptionListenerDefaultImpl;
import com.calbeto.pdk.smil.api.shared.data.Clip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AdkEventBusAndroidImplTest {
    private final AdkEventBusAndroidImpl bus = new AdkEventBusAndroidImpl(new HasPlayerExceptionListenerDefaultImpl());
    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Builds a clip that carries only a title, which the listeners use as the label they record.
     */
    private static Clip clip(final String title) {
        final Clip clip = new Clip();
        clip.setTitle(title);
        return clip;
    }

    private ListenerRegistration listenToStarts(final String name) {
        return bus.asEventDispatcher().addEventListener(MediaStartEvent.TYPE, new MediaStartEvent.Handler() {
            @Override
            public void onMediaStart(final MediaStartEvent event) {
                heard.add(name + ":" + event.getClip().getTitle());
            }
        });
    }

    @Test
    public void listenerHearsItsTypeInOrderAndNothingAfterRemove() {
        final ListenerRegistration registration = listenToStarts("start");
        bus.fireEvent(new MediaStartEvent(clip("a")));
        // This is an end event, a different type, so the start listener must not record it.
        bus.fireEvent(new MediaEndEvent(clip("end")));
        bus.fireEvent(new MediaStartEvent(clip("b")));
        // After remove, the later start event "c" must not reach this listener.
        registration.remove();
        bus.fireEvent(new MediaStartEvent(clip("c")));
        bus.getLifecycle().destroy();

        assertEquals("[start:a, start:b]", heard.toString());
    }

    @Test
    public void throwingHandlerStopsNeitherTheOtherHandlersNorTheBus() {
        bus.asEventDispatcher().addEventListener(MediaStartEvent.TYPE, new MediaStartEvent.Handler() {
            @Override
            public void onMediaStart(final MediaStartEvent event) {
                // This handler is registered first and throws on every start event; the listener
                // registered after it must still hear both events.
                throw new IllegalStateException("customer handler fails");
            }
        });
        listenToStarts("after");
        bus.fireEvent(new MediaStartEvent(clip("a")));
        bus.fireEvent(new MediaStartEvent(clip("b")));
        bus.getLifecycle().destroy();

        // Both a and b reach the later listener, so the throw neither skipped that handler nor
        // stopped the bus from delivering the second event.
        assertEquals("[after:a, after:b]", heard.toString());
    }
}
