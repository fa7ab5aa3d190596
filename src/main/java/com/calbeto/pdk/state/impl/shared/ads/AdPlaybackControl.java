package com.calbeto.pdk.state.impl.shared.ads;

/**
 * Starts the ad playback of the advertiser whose id was last set.
 */
public interface AdPlaybackControl {

    void start();

    void setAdMediaControllerId(String adMediaControllerId);
}
