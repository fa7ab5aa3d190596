/*
 * Thin adapter with no state of its own. Each call builds a fresh PlayerStateData holding only the
 * field its action needs and passes it to PlayerState.input. The native controls setting goes
 * straight through to PlaybackPlayer.
 */
package com.calbeto.pdk.player.impl.shared;

import com.calbeto.pdk.player.api.shared.PlaybackManager;
import com.calbeto.pdk.smil.api.shared.data.Playlist;
import com.calbeto.pdk.state.api.PlaybackPlayer;
import com.calbeto.pdk.state.api.PlayerState;
import com.calbeto.pdk.state.api.PlayerStateData;

import javax.inject.Inject;

/**
 * Turns playback requests into PlayerState inputs; the native controls flag is the playback
 * player's.
 */
public class PlaybackManagerDefaultImpl implements PlaybackManager
{
  private final PlayerState playerState;
  private final PlaybackPlayer playbackPlayer;

  @Inject
  public PlaybackManagerDefaultImpl(final PlayerState playerState, final PlaybackPlayer playbackPlayer)
  {
    this.playerState = playerState;
    this.playbackPlayer = playbackPlayer;
  }

  @Override
  public void play(final Playlist playlist)
  {
    final PlayerStateData playerStateData = new PlayerStateData();
    playerStateData.setPlaylist(playlist);
    playerState.input(PlayerState.Action.PRE_PLAYBACK, playerStateData);
  }

  @Override
  public void pause(final boolean paused)
  {
    final PlayerStateData playerStateData = new PlayerStateData();
    playerStateData.setPaused(paused);
    // The same PAUSE action both pauses and resumes; the paused flag in the data tells which.
    playerState.input(PlayerState.Action.PAUSE, playerStateData);
  }

  @Override
  public void stopPlayback()
  {
    // Two inputs are sent in this order, PRE_STANDBY then STANDBY, each with empty data, so the
    // state passes through its pre-standby step before reaching standby.
    playerState.input(PlayerState.Action.PRE_STANDBY, new PlayerStateData());
    playerState.input(PlayerState.Action.STANDBY, new PlayerStateData());
  }

  @Override
  public void setUseNativeControls(final boolean useNativeControls)
  {
    playbackPlayer.setUseNativeControls(useNativeControls);
  }

  @Override
  public boolean getUseNativeControls()
  {
    return playbackPlayer.getUseNativeControls();
  }
}
