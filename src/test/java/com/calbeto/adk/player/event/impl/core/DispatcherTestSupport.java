package com.calbeto.adk.player.event.impl.core;

import com.calbeto.adk.player.event.api.data.PlayerEvent;
import com.calbeto.adk.player.event.impl.android.AdkEventBusAndroidImpl;
import com.calbeto.event.HasValueChangeHandlers;
import com.calbeto.pdk.error.impl.HasPlayerExceptionListenerDefaultImpl;
import com.calbeto.pdk.playback.api.metrics.HasPlaybackMetrics;
import com.calbeto.pdk.playback.api.metrics.PlaybackMetrics;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-ins for the sources the dispatchers listen to; the dispatchers fire into a real bus.
 */
final class DispatcherTestSupport {
    final AdkEventBusAndroidImpl bus = new AdkEventBusAndroidImpl(new HasPlayerExceptionListenerDefaultImpl());
    final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
    private final PlayerEvent.Type<List<String>> markType = new PlayerEvent.Type<List<String>>();

    DispatcherTestSupport() {
        bus.asEventDispatcher().addEventListener(markType, heard);
    }

    /** Queues a label behind the events fired so far, so the heard list shows when each event came. */
    void mark(final String label) {
        bus.fireEvent(new PlayerEvent<List<String>>() {
            @Override
            public Type<List<String>> getAssociatedType() {
                return markType;
            }

            @Override
            public void dispatch(final List<String> handler) {
                handler.add(label);
            }
        });
    }

    /** Runs the queued events and returns what the listeners heard. */
    String heardAfterDrain() {
        bus.getLifecycle().destroy();
        return heard.toString();
    }

    /** A stand-in whose handler getter returns the given handlers. */
    @SuppressWarnings("unchecked")
    static <T> T source(final Class<T> type, final HasValueChangeHandlers<?> handlers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
            @Override
            public Object invoke(final Object proxy, final Method method, final Object[] args) {
                return method.getReturnType() == HasValueChangeHandlers.class ? handlers : null;
            }
        });
    }

    /** Playback metrics playing a 60 s media at the position the test sets. */
    static final class Position implements HasPlaybackMetrics {
        int value = -1;

        @Override
        public PlaybackMetrics getPlaybackMetrics() {
            return (PlaybackMetrics) Proxy.newProxyInstance(PlaybackMetrics.class.getClassLoader(), new Class<?>[]{PlaybackMetrics.class}, new InvocationHandler() {
                @Override
                public Object invoke(final Object proxy, final Method method, final Object[] args) {
                    if (method.getReturnType() == boolean.class) {
                        return true;
                    }
                    return method.getName().equals("getCurrentPosition") ? value : 60000;
                }
            });
        }
    }
}
