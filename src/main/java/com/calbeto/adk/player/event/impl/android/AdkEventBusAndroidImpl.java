/*
 * Wraps an AdkEventBus so that every listener registration, removal and event dispatch runs on one
 * worker thread. Registration blocks the caller until the worker has added the listener, while
 * removal and firing are only queued. Failures and calls made after destroy are logged and
 * reported through the player exception listener instead of being thrown. The object serves as its
 * own dispatcher and lifecycle.
 */
package com.calbeto.adk.player.event.impl.android;

import com.calbeto.adk.lifecycle.HasLifecycle;
import com.calbeto.adk.lifecycle.Lifecycle;
import com.calbeto.adk.player.event.api.EventDispatcher;
import com.calbeto.adk.player.event.api.HasEventDispatcher;
import com.calbeto.adk.player.event.api.ListenerRegistration;
import com.calbeto.adk.player.event.api.data.PlayerEvent;
import com.calbeto.adk.player.event.impl.core.AdkEventBus;
import com.calbeto.event.ValueChangeEvent;
import com.calbeto.pdk.error.api.HasPlayerExceptionListener;
import com.calbeto.pdk.error.api.PlayerException;
import com.calbeto.pdk.eventbus.api.CanFireEvents;
import com.calbeto.pdk.eventbus.api.data.Event;
import com.calbeto.util.log.debug.Debug;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public class AdkEventBusAndroidImpl implements CanFireEvents, EventDispatcher, HasEventDispatcher, HasLifecycle, Lifecycle {

  /**
   * One-thread pool: tasks run one at a time in submission order. An event fired after
   * addEventListener returns therefore reaches that listener.
   */
  private final ExecutorService executor;
  private final HasPlayerExceptionListener hasPlayerExceptionListener;
  /**
   * Only touched from tasks on the executor thread.
   */
  private final AdkEventBus adkEventBus = new AdkEventBus();

  @Inject
  public AdkEventBusAndroidImpl(HasPlayerExceptionListener hasPlayerExceptionListener) {
    this.hasPlayerExceptionListener = hasPlayerExceptionListener;
    executor = Executors.newFixedThreadPool(1);
  }

  @Override
  public <H> ListenerRegistration addEventListener(PlayerEvent.Type<H> type, final H handler) {
    try {
      // get waits for the add task to finish. Its payload holds the bus's own registration, which
      // remove later uses.
      final AddListenerPayload addListenerPayload = executor.submit(new AddListenerCallable(adkEventBus, type, handler)).get();
      return new ListenerRegistration() {
        @Override
        public void remove() {
          // After destroy the executor accepts no new tasks, so removal is reported as an error
          // rather than submitted.
          if (!executor.isShutdown() && !executor.isTerminated()) {
            executor.submit(new CancelListenerCallable(addListenerPayload.getListenerRegistration()));
          } else {
            Debug.get().error("failed to cancel listener on ADK event bus because thread executor is shutdown");
            hasPlayerExceptionListener.fireEvent(new ValueChangeEvent<>(new PlayerException("failed to cancel listener on ADK event bus because thread executor is shutdown", 0, 0)));
          }
        }
      };
    } catch (InterruptedException e) {
      // On interrupt or a failed add task, the error is reported and control falls through to the
      // no-op registration below.
      Debug.get().error("failed to register handler on ADK event bus due to threading issue: " + e.getMessage());
      hasPlayerExceptionListener.fireEvent(new ValueChangeEvent<>(new PlayerException(e, 0, 0)));
    } catch (ExecutionException e) {
      Debug.get().error("failed to register handler on ADK event bus due to threading issue: " + e.getMessage());
      hasPlayerExceptionListener.fireEvent(new ValueChangeEvent<>(new PlayerException(e, 0, 0)));
    }

    // Reached only when registration failed, so remove has nothing to undo.
    return new ListenerRegistration() {
      @Override
      public void remove() {
      }
    };
  }

  @Override
  public EventDispatcher asEventDispatcher() {
    return this;
  }

  @Override
  public Lifecycle getLifecycle() {
    return this;
  }

  @Override
  public void destroy() {
    // Stops new tasks and lets queued ones finish for up to 60 seconds, then interrupts whatever
    // remains. An interrupt during the wait forces the immediate stop.
    executor.shutdown();
    try {
      if (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
        executor.shutdownNow();
      }
    } catch (InterruptedException e) {
      executor.shutdownNow();
    }
  }

  @Override
  public void fireEvent(Event<?> event) {
    // A null event is rejected before queueing, so the worker never receives one.
    if(event == null) {
      Debug.get().error("ADK event bus received null event");
      hasPlayerExceptionListener.fireEvent(new ValueChangeEvent<>(new PlayerException("ADK event bus received null event", 0, 0)));
      return;
    }
    if (!executor.isShutdown() && !executor.isTerminated()) {
      // The caller does not wait for delivery, and the returned Future is dropped.
      executor.submit(new FireEventCallable(adkEventBus, event));
    } else {
      // The message names the runtime class of the event's associated type object.
      Debug.get().error("failed to fire event " + event.getAssociatedType().getClass().getName() + " on ADK event bus because thread executor is shutdown");
      hasPlayerExceptionListener.fireEvent(new ValueChangeEvent<>(new PlayerException("failed to fire event " + event.getAssociatedType().getClass().getName() + " on ADK event bus because thread executor is shutdown", 0, 0)));
    }
  }

}
