/*
 * Guice module for the customer event bus. One AdkEventBusAndroidImpl is exposed under three named
 * roles: firing events, dispatching and lifecycle. Each customer event type gets its own singleton
 * dispatcher implementation, and the position source of the media-start dispatcher comes from a
 * provider.
 */
package com.calbeto.adk.player.di;

import com.google.inject.AbstractModule;
import com.google.inject.name.Names;
import com.calbeto.adk.lifecycle.Lifecycle;
import com.calbeto.adk.player.event.api.EventDispatcher;
import com.calbeto.adk.player.event.dispatcher.api.MediaEndEventDispatcher;
import com.calbeto.adk.player.event.dispatcher.api.MediaPlayingDispatcher;
import com.calbeto.adk.player.event.dispatcher.api.MediaStartEventDispatcher;
import com.calbeto.adk.player.event.dispatcher.api.PauseDispatcher;
import com.calbeto.adk.player.event.dispatcher.api.ReleaseEventDispatcher;
import com.calbeto.adk.player.event.dispatcher.api.SeekCompletedDispatcher;
import com.calbeto.adk.player.event.impl.android.AdkEventBusAndroidImpl;
import com.calbeto.adk.player.event.impl.core.MediaEndEventDispatcherDefaultImpl;
import com.calbeto.adk.player.event.impl.core.MediaPlayingDispatcherDefaultImpl;
import com.calbeto.adk.player.event.impl.core.MediaStartEventDispatcherStateMachineImpl;
import com.calbeto.adk.player.event.impl.core.PauseDispatcherDefaultImpl;
import com.calbeto.adk.player.event.impl.core.ReleaseEventDispatcherDefaultImpl;
import com.calbeto.adk.player.event.impl.core.SeekCompletedDispatcherDefaultImpl;
import com.calbeto.pdk.eventbus.api.CanFireEvents;

import javax.inject.Singleton;

public class CustomerEventBusModule extends AbstractModule {
    @Override
    protected void configure() {
        // Binding the class itself as a singleton makes the three named bindings below resolve to
        // one shared bus, because each of them links to this binding.
        bind(AdkEventBusAndroidImpl.class).in(Singleton.class);
        // The name is part of the key, so an injection point must use exactly this @Named string
        // to receive the bus.
        bind(CanFireEvents.class).annotatedWith(Names.named("CanFireCustomerEvents")).to(AdkEventBusAndroidImpl.class).in(Singleton.class);
        bind(EventDispatcher.class).annotatedWith(Names.named("CustomerEventDispatcher")).to(AdkEventBusAndroidImpl.class).in(Singleton.class);
        bind(Lifecycle.class).annotatedWith(Names.named("CustomerEventBusLifecycle")).to(AdkEventBusAndroidImpl.class).in(Singleton.class);
        // The container is built by its provider once per injector, since the binding is a
        // singleton.
        bind(CustomerEventBusContainer.class).toProvider(CustomerEventBusProvider.class).in(Singleton.class);
        // The provider builds the position source asked for by the nested interface of the state
        // machine dispatcher bound on the next line.
        bind(MediaStartEventDispatcherStateMachineImpl.HasCurrentPosition.class).toProvider(MediaStartEventDispatcherHasCurrentPositionProvider.class).in(Singleton.class);
        bind(MediaStartEventDispatcher.class).to(MediaStartEventDispatcherStateMachineImpl.class).in(Singleton.class);
        bind(MediaEndEventDispatcher.class).to(MediaEndEventDispatcherDefaultImpl.class).in(Singleton.class);
        bind(ReleaseEventDispatcher.class).to(ReleaseEventDispatcherDefaultImpl.class).in(Singleton.class);
        bind(MediaPlayingDispatcher.class).to(MediaPlayingDispatcherDefaultImpl.class).in(Singleton.class);
        bind(SeekCompletedDispatcher.class).to(SeekCompletedDispatcherDefaultImpl.class).in(Singleton.class);
        bind(PauseDispatcher.class).to(PauseDispatcherDefaultImpl.class).in(Singleton.class);
    }
}
