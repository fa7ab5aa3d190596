/*
 * Forwards the playback commands to the injected PlaybackManager, mapping load to its play and
 * passing pause and stop straight through.
 */
package com.calbeto.pdk.state.impl.android;

import com.calbeto.pdk.player.api.shared.PlaybackManager;
import com.calbeto.pdk.smil.api.shared.data.Playlist;
import com.calbeto.pdk.state.api.ControlPlayback;

import javax.inject.Inject;

public class ControlPlaybackAndroidImpl implements ControlPlayback
{
  private PlaybackManager pbm;

  @Inject
  public ControlPlaybackAndroidImpl(PlaybackManager pbm)
  {
    this.pbm = pbm;
  }

  @Override
  public void load(Playlist playlist)
  {
    pbm.play(playlist);
  }

  @Override
  public void pause(boolean pause)
  {
    pbm.pause(pause);
  }

  @Override
  public void stopPlayback()
  {
    pbm.stopPlayback();
  }
}
