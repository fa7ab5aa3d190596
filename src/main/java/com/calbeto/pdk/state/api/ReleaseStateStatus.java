/*
 * Immutable status a ReleaseState publishes to its handlers, pairing the playlist with a state;
 * PLAYING is the only state defined.
 */
package com.calbeto.pdk.state.api;

import com.calbeto.pdk.smil.api.shared.data.Playlist;

public class ReleaseStateStatus {
   public enum State {
      //There is a release available to be played
      PLAYING
   }

   private final Playlist playlist;
   private final State state;

   public ReleaseStateStatus(Playlist playlist, State state) {
      this.playlist = playlist;
      this.state = state;

   }

   public Playlist getPlaylist() {
      return playlist;
   }

   public State getState() {
      return state;
   }
}
