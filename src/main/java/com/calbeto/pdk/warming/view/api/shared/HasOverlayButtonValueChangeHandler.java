package com.calbeto.pdk.warming.view.api.shared;

import com.calbeto.event.HasValueChangeHandlers;

/**
 * Source of play overlay button presses.
 */
public interface HasOverlayButtonValueChangeHandler {
  HasValueChangeHandlers<OverlayButtonValue> getOverlayButtonValueChangeHandler();
}
