package com.calbeto.pdk.state.api;

import com.calbeto.event.HasValueChangeHandlers;

/**
 * State for determining whether to launch content / play a release.
 */
public interface ReleaseState {

   public enum Action {
      REQUEST_SET_RELEASE,
      REQUEST_SET_WARMED_RELEASE,
      REQUEST_LOAD_RELEASE,
      REQUEST_SHOW_MENU_CARD,
      REQUEST_HIDE_MENU_CARD,
      CLEAR_RELEASE
   }


   /**
    * Feeds one Action with its data. The outcome is published through
    * getReleaseStateStatusHandler.
    */
   public void input(Action action, ReleaseStateData data);


   public HasValueChangeHandlers<ReleaseStateStatus> getReleaseStateStatusHandler();
}
