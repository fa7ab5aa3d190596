package com.calbeto.pdk.state.api;

import com.calbeto.pdk.smil.api.shared.data.Playlist;
import com.calbeto.pdk.state.api.data.PlaylistInfo;

/**
 * Provides readonly access to a PlaylistInfo and permits updating the delayed seek.
 */
public interface HasPlaylistInfo {

  /**
   * Will return the PlaylistInfo object attached to its store.
   * 
   * @return the current PlaylistInfo
   */
  public PlaylistInfo getPlaylistInfo();

  /**
   * Updates the stored data from the given playlist.
   *
   * @param playlist
   */
  public void update(Playlist playlist);

  /**
   * Updates the delayed seek used when coming back from a warm state.
   *
   * @param delayedSeekMS
   */
  public void updateDelayedSeek(long delayedSeekMS);

  /**
   * Will return the delayed seek in MS when coming back from a warm state.
   *
   * @return the delayed seek in MS
   */
  public long getDelayedSeek();

}
