package com.calbeto.pdk.state.api;

import com.calbeto.pdk.smil.api.shared.data.Playlist;

/**
 * Provides the interface for playback control
 */
public interface ControlPlayback
{
  /**
   * Load the media
   * @param playlist
   */
  void load(Playlist playlist);

  /**
   * Pause/resume playback
   * @param pause
   */
  void pause(boolean pause);

  /**
   * Stops current playback. The state machine calls it before each new load or set.
   */
  void stopPlayback();
}
