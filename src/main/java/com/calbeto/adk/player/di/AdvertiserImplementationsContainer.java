package com.calbeto.adk.player.di;

import com.calbeto.pdk.ads.api.AdvertiserImplementation;

import java.util.Collection;

/**
 * The advertisers the player uses; the collection may be null.
 */
public interface AdvertiserImplementationsContainer {
    Collection<AdvertiserImplementation> getAdvertiserImplementations();
}
