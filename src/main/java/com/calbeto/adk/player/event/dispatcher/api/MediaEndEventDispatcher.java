package com.calbeto.adk.player.event.dispatcher.api;

import com.calbeto.adk.lifecycle.HasLifecycle;
import com.calbeto.adk.player.event.api.data.MediaEndEvent;
import com.calbeto.event.HasValueChangeHandlers;

/**
 * Besides the customer bus, every MediaEndEvent goes to the handlers here.
 */
public interface MediaEndEventDispatcher extends HasLifecycle {
    HasValueChangeHandlers<MediaEndEvent> getMediaEndEventValueChangeHandler();
}
