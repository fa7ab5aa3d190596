/*
 * Switches the active player type between content, ad and standby, takes an ad controller id, and
 * exposes handlers for customer control requests.
 */
package com.calbeto.pdk.state.api;

import com.calbeto.event.HasValueChangeHandlers;

public interface MediaPlayerControlProxy {
  public enum PlayerType {
    CONTENT, AD, STANDBY;
  }

  void switchPlayerType(PlayerType type);

  void setAdMediaControllerId(String adMediaControllerId);

  HasValueChangeHandlers<CustomerMediaControllerRequest> getCustomerMediaControllerRequestHandler();
}
