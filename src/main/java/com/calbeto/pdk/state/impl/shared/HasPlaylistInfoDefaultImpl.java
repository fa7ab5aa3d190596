package com.calbeto.pdk.state.impl.shared;

import com.calbeto.pdk.smil.api.shared.data.Playlist;
import com.calbeto.pdk.state.api.HasPlaylistInfo;
import com.calbeto.pdk.state.api.data.PlaylistInfo;

import javax.inject.Inject;

/**
 * Store of the playing playlist's info and of the delayed seek.
 */
public class HasPlaylistInfoDefaultImpl implements HasPlaylistInfo {
  private volatile PlaylistInfo playlistInfo = new PlaylistInfo(false);
  private volatile long delayedSeekMS;

  @Inject
  public HasPlaylistInfoDefaultImpl() {
  }

  @Override
  public PlaylistInfo getPlaylistInfo() {
    return playlistInfo;
  }

  /**
   * The playlist carries no mark of server-side ads, so its contents are taken as plain content.
   */
  @Override
  public void update(final Playlist playlist) {
    playlistInfo = new PlaylistInfo(false);
  }

  @Override
  public void updateDelayedSeek(final long delayedSeekMS) {
    this.delayedSeekMS = delayedSeekMS;
  }

  @Override
  public long getDelayedSeek() {
    return delayedSeekMS;
  }
}
