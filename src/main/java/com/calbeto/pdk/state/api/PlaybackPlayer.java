package com.calbeto.pdk.state.api;

import com.calbeto.event.HasValueChangeHandlers;
import com.calbeto.pdk.smil.api.shared.data.Playlist;
import com.calbeto.pdk.state.api.event.PlayerChapterChange;
import com.calbeto.pdk.state.api.event.PlayerFinishChange;
import com.calbeto.pdk.state.api.event.PlayerStartChange;

/**
 * Player that receives a Playlist to play and reports progress through the chapter, finish and
 * start handlers below.
 */
public interface PlaybackPlayer {

   /**
    * Called when we wish to play with a different smil
    * @param smil
    */
   public void play(Playlist smil);

   /**
    * @param pause if the media is to be paused (true) or unpaused (false)
    */
   public void pause(boolean pause);

   /**
    * Stops the playback of this player.
    */
   public void stopPlayback();

   /**
    * Chooses whether native controls are used. getUseNativeControls returns the current choice.
    */
   public void setUseNativeControls(boolean useNativeControls);

   public boolean getUseNativeControls();

   public HasValueChangeHandlers<PlayerChapterChange> getChapterChangeHandler();
   public HasValueChangeHandlers<PlayerFinishChange> getFinishChangeHandler();
   public HasValueChangeHandlers<PlayerStartChange> getStartChangeHandler();

   public boolean isDonePlaying();

    public void returnToChapterBeginningSSA();
    public void switchChapterPlay();
    public void switchAdPlay(int position);

}
