/*
 * Turns the clip lifecycle stream published by CustomerEventBusState into customer-facing media
 * events. On STARTING_CLIP it fires a MediaLoadStartEvent for the clip. On PLAYING_CLIP it fires a
 * MediaStartEvent that also carries the text tracks known at that moment. It ignores every other
 * phase. Its single bus subscription is dropped through the Lifecycle returned by getLifecycle.
 */
package com.calbeto.adk.player.event.impl.core;

import com.calbeto.adk.lifecycle.Lifecycle;
import com.calbeto.adk.player.event.api.data.MediaLoadStartEvent;
import com.calbeto.adk.player.event.api.data.MediaStartEvent;
import com.calbeto.adk.player.event.dispatcher.api.CustomerEventBusState;
import com.calbeto.adk.player.event.dispatcher.api.MediaStartEventDispatcher;
import com.calbeto.adk.player.event.dispatcher.api.data.CustomerEventBusStateChange;
import com.calbeto.adk.texttracks.api.HasTextTracks;
import com.calbeto.event.HandlerRegistration;
import com.calbeto.event.ValueChangeEvent;
import com.calbeto.event.ValueChangeHandler;
import com.calbeto.pdk.eventbus.api.CanFireEvents;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

public class MediaStartEventDispatcherDefaultImpl implements MediaStartEventDispatcher
{
  private final CanFireEvents canFireCustomerEvents;
  private final List<HandlerRegistration> handlerRegistrations = new ArrayList<HandlerRegistration>();
  /**
   * A separate inner Lifecycle rather than this instance, so destroy only unregisters and pause
   * and resume stay no-ops.
   */
  private final Lifecycle lifecycle = new MediaStartEventLifecycle();
  private final HasTextTracks playerStateHasTextTracks;

  @Inject
  public MediaStartEventDispatcherDefaultImpl(@Named("CanFireCustomerEvents") CanFireEvents canFireCustomerEvents,
                                              @Named("playerStateHasTextTracks") HasTextTracks playerStateHasTextTracks,
                                              CustomerEventBusState customerEventBusState)
  {
    this.canFireCustomerEvents = canFireCustomerEvents;
    this.playerStateHasTextTracks = playerStateHasTextTracks;

    // Kept in handlerRegistrations so the lifecycle's destroy can detach it.
    handlerRegistrations.add(customerEventBusState.getStateChangeHandlers().addValueChangeHandler(new ValueChangeHandler<CustomerEventBusStateChange>()
    {
      @Override
      public void onValueChange(ValueChangeEvent<CustomerEventBusStateChange> event)
      {
        customerEventBusStateChangeHandler(event.getValue());
      }
    }));
  }

  private synchronized void removeHandlerRegistrations()
  {
    // Emptied from the front, so calling destroy again finds nothing left to remove.
    while (!handlerRegistrations.isEmpty())
    {
      handlerRegistrations.remove(0).removeHandler();
    }
  }

  private class MediaStartEventLifecycle implements Lifecycle
  {
    MediaStartEventLifecycle()
    {
    }

    @Override
    public void onPause()
    {
    }

    @Override
    public void onResume()
    {
    }

    @Override
    public void destroy()
    {
      removeHandlerRegistrations();
    }
  }

  private synchronized void customerEventBusStateChangeHandler(CustomerEventBusStateChange customerEventBusStateChange)
  {
    switch (customerEventBusStateChange.getState())
    {
      case STARTING_CLIP:
        // Load start is tied to the bus's STARTING_CLIP phase, not to PRE_ or POST_STARTING_CLIP.
        MediaLoadStartEvent mediaLoadStartEvent = new MediaLoadStartEvent(customerEventBusStateChange.getClip());
        canFireCustomerEvents.fireEvent(mediaLoadStartEvent);
        break;

      case PLAYING_CLIP:
        // Text tracks are read when playing begins, so the event carries the tracks available
        // then.
        MediaStartEvent mediaStartEvent = new MediaStartEvent(customerEventBusStateChange.getClip(),
                                                              playerStateHasTextTracks.getTextTracks());
        canFireCustomerEvents.fireEvent(mediaStartEvent);
        break;

      default:
        break;
    }
  }

  @Override
  public Lifecycle getLifecycle()
  {
    return lifecycle;
  }
}
