package com.calbeto.pdk.ads.api;

import com.calbeto.pdk.smil.api.shared.data.Clip;
import com.calbeto.pdk.smil.api.shared.data.Playlist;

/**
 * <tt><b>Description:</b></tt> Identifies a point when advertisement is playing, and it's associated information.
 */
public class AdPlaybackState {

    /**
     * Tells which point in the ad lifecycle an AdPlaybackState marks. Pod values bound a group of
     * ads, and ad values bound one ad.
     */
    public enum State {
        ON_AD_POD_START,
        ON_AD_POD_END,
        ON_AD_START,
        ON_AD_END
    }

    private final Clip clip;
    private Playlist playlist;
    private final State state;

    /**
     * Creates an AdPlaybackState with the given parameters.
     *
     * @param clip                      SMIL information about the ad.
     * @param playlist                  SMIL information about the playlist on which ad is playing.
     * @param state                     Indicates when in the ads lifecycle this event occurred.
     */
    public AdPlaybackState(Clip clip, Playlist playlist, State state) {
        // The constructor stores the references it is given. No field is reassigned afterwards, so
        // every getter returns the constructor values.
        this.clip = clip;
        this.playlist = playlist;
        this.state = state;
    }

    /**
     * Identifies a point when advertisement is playing, and it's associated information.
     * @return A point when advertisement is playing, and it's associated information.
     */
    public State getState() {
        return state;
    }

    /**
     * Represents SMIL information about the ad
     * @return the SMIL information about the ad
     */
    public Clip getClip() {
        return clip;
    }

    /**
     * Represents information about the playlist on which ad is playing.
     * @return information about the playlist on which ad is playing.
     */
    public Playlist getPlaylist() {
        return playlist;
    }
}
