package com.calbeto.pdk.state.api;

import com.calbeto.event.HasValueChangeHandlers;

/**
 * State teaching how to play media possibly having ads.
 */
public interface PlayerState {

  public enum Action {
    FINISH_MAIN_VID_INIT,
    PAUSE,
    PRE_PLAYBACK,
    PLAYBACK,
    PRE_STANDBY,
    STANDBY,
    PRE_ADS,
    ADS
  }


  /**
   * Feeds one Action with its data. Results reach the handlers from getPlayerStateStatusHandler.
   */
  public void input(Action action, PlayerStateData data);


  public HasValueChangeHandlers<PlayerStateStatus> getPlayerStateStatusHandler();
}
