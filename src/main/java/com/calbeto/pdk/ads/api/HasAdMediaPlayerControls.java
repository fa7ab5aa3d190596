/*
 * Exposes the ad media player controls, each known by the id of its advertiser.
 */
package com.calbeto.pdk.ads.api;

import java.util.Collection;

public interface HasAdMediaPlayerControls {

    Collection<HasAdMediaPlayerControl> getMediaPlayerControls();
}
