package com.calbeto.pdk.ads.api;

import com.calbeto.pdk.player.control.api.HasMediaPlayerControl;

/**
 * A media player control known by the id of the advertiser that owns it.
 */
public interface HasAdMediaPlayerControl extends HasAdvertiserId, HasMediaPlayerControl {
}
