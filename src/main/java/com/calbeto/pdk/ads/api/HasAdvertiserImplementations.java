/*
 * Exposes the advertisers handed to the player through their shared interface.
 */
package com.calbeto.pdk.ads.api;

import java.util.Collection;

public interface HasAdvertiserImplementations {

    Collection<AdvertiserImplementationShared> getAdvertiserImplementations();
}
