/*
 * Lets callers show or hide the player through a minimal interface.
 */
package com.calbeto.pdk.state.api;

public interface CanShowPlayer {

  void show();

  void hide();

}
