/*
 * A dispatcher whose only contract is the lifecycle it inherits from HasLifecycle.
 */
package com.calbeto.adk.player.event.dispatcher.api;

import com.calbeto.adk.lifecycle.HasLifecycle;

public interface MediaPlayingDispatcher extends HasLifecycle {
}
