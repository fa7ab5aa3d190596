package com.calbeto.pdk.error.api;

import com.calbeto.event.HasValueChangeHandlers;

/**
 * The player's one error channel: every part fires its PlayerExceptions here.
 */
public interface HasPlayerExceptionListener extends HasValueChangeHandlers<PlayerException> {
}
