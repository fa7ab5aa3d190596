/*
 * Mutable bundle passed with a PlayerState action, carrying the playlist, a pause flag, the SMIL
 * clip index, an ended flag and chapter change data; callers set only the fields their action
 * needs.
 */
package com.calbeto.pdk.state.api;

import com.calbeto.pdk.smil.api.shared.data.Playlist;
import com.calbeto.pdk.state.api.event.PlayerChapterChangeData;

public class PlayerStateData {
  private Playlist playlist;
  /**
   * A Boolean, so null means no pause state was given, unlike ended, which defaults to false.
   */
  private Boolean paused;
  /**
   * Defaults to 0 when never set, which cannot be told apart from an explicit index 0.
   */
  private int SMILIndex;
  private boolean ended = false;
  private PlayerChapterChangeData playerChapterChangeData;

  public void setPlaylist(Playlist playlist){
    this.playlist = playlist;
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  public Boolean getPaused() {
    return paused;
  }

  public void setPaused(Boolean paused) {
    this.paused = paused;
  }

  public void setSMILIndex(int SMILIndex) {
    this.SMILIndex = SMILIndex;
  }

  public int getSMILIndex(){
    return SMILIndex;
  }

  public boolean isEnded() {
    return ended;
  }

  public void setEnded(boolean ended) {
    this.ended = ended;
  }

  public void setPlayerChapterChangeData(PlayerChapterChangeData playerChapterChangeData) {
    this.playerChapterChangeData = playerChapterChangeData;
  }

  public PlayerChapterChangeData getPlayerChapterChangeData(){
    return playerChapterChangeData;
  }
}
