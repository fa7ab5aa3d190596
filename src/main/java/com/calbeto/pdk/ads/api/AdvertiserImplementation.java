package com.calbeto.pdk.ads.api;

import android.widget.FrameLayout;

import com.calbeto.adk.lifecycle.HasLifecycle;

/**
 * An advertiser handed to the player: it plays the ad pods of a playlist in the view the player
 * gives it, through its own media player control.
 */
public interface AdvertiserImplementation extends AdvertiserImplementationShared, HasAdMediaPlayerControl, HasLifecycle {

    /**
     * @param parentView the view inside the player view in which the advertiser shows its ads
     */
    void setParentView(FrameLayout parentView);

    AdMediaPlayerControl asAdMediaPlayerControl();
}
