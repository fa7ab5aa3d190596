package com.calbeto.pdk.state.impl.shared.ads;

import com.calbeto.event.HasValueChangeHandlers;
import com.calbeto.pdk.smil.api.shared.data.Playlist;
import com.calbeto.pdk.state.api.event.AdGroupFinish;

/**
 * Plays a playlist's ad pods through the advertisers, and tells when a pod is done.
 */
public interface AdController {

    /**
     * Called before the playlist's content plays: prepares the advertisers and finds the pods.
     */
    void onPlay(Playlist playlist);

    /**
     * @return whether an unplayed pod stands right before the content at this smil index
     */
    boolean hasAds(int smilIndex);

    /**
     * Plays the pod standing before the content at this smil index; AdGroupFinish fires when it
     * ends.
     */
    void onChapterChange(int smilIndex);

    /**
     * Called when the content has ended: plays the postroll pod if there is one, then fires
     * AdGroupFinish.
     */
    void onFinish();

    HasValueChangeHandlers<AdGroupFinish> getAdGroupFinishHandler();
}
