package com.calbeto.pdk.ads.api;

public interface HasAdvertiserId {

    /**
     * @return the id that tells this advertiser apart from the others handed to the player
     */
    String getId();
}
