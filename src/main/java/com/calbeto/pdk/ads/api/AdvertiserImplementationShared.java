package com.calbeto.pdk.ads.api;

import com.calbeto.event.HandlerRegistration;
import com.calbeto.event.ValueChangeHandler;
import com.calbeto.pdk.smil.api.shared.data.Clip;
import com.calbeto.pdk.smil.api.shared.data.Playlist;

/**
 * <tt><b>Description:</b></tt>
 * The interface that must be implemented in order to create an AdvertiserImplementation
 *
 * Implementations are responsible for:
 * 1. Listening for when an ad is played
 * 2. Listening for when an ad completes
 * 3. Managing auto-playing
 * 4. Playing any video ads
 * 5. Displaying any playback decorations
 */
public interface AdvertiserImplementationShared extends HasAdvertiserId {

    /**
     * Returns whether or not the given clip is an ad
     * @param clip a SMIL clip, with any porting already resolved
     * @return whether or not the given clip is an ad
     */
    public boolean isAdClip(Clip clip);

    /**
     * Returns whether there is a decoration available
     * @return whether there is a decoration available
     */
    public boolean hasPlaybackView();

    /**
     * Preloads all clips in the provided playlist subsection equivalent to a pod.
     * This method requires a playlist starting at the first clip in the pod.
     * There must be only a single ad pod inside the given playlist subsection
     * @param clip first clip in an ad pod
     * @return True if preloading has been initiated. False if preloading is not supported
     */
    public boolean preloadPod(Clip clip);

    /**
     * Enables an advertiser to prepare ads for playback.
     *
     * @param playlist the playlist on which the ads are playing.
     */
    void prepareAds(Playlist playlist);

    /**
     * Allows event listening to AdvertiserImplementation ad events
     * @param eventHandler ad event handler
     */
    HandlerRegistration addEventListener(ValueChangeHandler<AdPlaybackState> eventHandler);

    /**
     * Allows error listening to AdvertiserImplementation ad events
     * @param errorHandler ad error handler
     */
    HandlerRegistration addErrorListener(ValueChangeHandler<AdErrorException> errorHandler);

}
