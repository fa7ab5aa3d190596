package com.calbeto.pdk.player.api.shared;

import com.calbeto.pdk.smil.api.shared.data.Playlist;

/**
 * Drives playback of a playlist: start, pause or resume, stop, and whether native browser controls
 * are used.
 */
public interface PlaybackManager {

    /**
     * Play a playlist
     * @param playlist
     */
    public void play(Playlist playlist);

    /**
     * Enter/exit pause mode
     * @param paused
     */
    public void pause(boolean paused);

    /**
     * Stop playing and pause for the future
     */
    public void stopPlayback();

    /**
     * Sets the use of native browser controls
     * @param useNativeControls
     */
    public void setUseNativeControls(boolean useNativeControls);

    /**
     * Gets the use of native browser controls
     * @return useNativeControls
     */
    public boolean getUseNativeControls();
}
