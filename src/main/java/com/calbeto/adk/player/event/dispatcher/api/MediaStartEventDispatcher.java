package com.calbeto.adk.player.event.dispatcher.api;

import com.calbeto.adk.lifecycle.HasLifecycle;
import com.calbeto.adk.player.event.api.data.MediaStartEvent;
import com.calbeto.event.HasValueChangeHandlers;

/**
 * Besides the customer bus, every MediaStartEvent goes to the handlers here.
 */
public interface MediaStartEventDispatcher extends HasLifecycle {
    HasValueChangeHandlers<MediaStartEvent> getMediaStartEventValueChangeHandler();
}
