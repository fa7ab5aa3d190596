/*
 * Immutable status a PlayerState publishes to its handlers: which milestone was reached, the
 * playlist, the clip index and the pause state at that moment.
 */
package com.calbeto.pdk.state.api;

import com.calbeto.pdk.smil.api.shared.data.Playlist;

public class PlayerStateStatus {

   public enum State {
      CONTENT_PLAYBACK_COMPLETE,
      CONTENT_PLAYBACK_START,
      RELEASE_PLAYBACK_COMPLETE
   }

   private final State state;
   private final Playlist playlist;
   private final int clipIndex;
   /**
    * A copy of the pause state taken when the status was built; it does not follow later pauses.
    */
   private final boolean isPausedCache;

   public PlayerStateStatus(State state, Playlist playlist, int clipIndex, boolean isPausedCache) {
      this.state = state;
      this.playlist = playlist;
      this.clipIndex = clipIndex;
      this.isPausedCache = isPausedCache;
   }

   public State getState() {
      return state;
   }

   public Playlist getPlaylist() {
      return playlist;
   }

   public int getClipIndex() {
      return clipIndex;
   }

   public boolean isPausedCache() {

      return isPausedCache;
   }
}
