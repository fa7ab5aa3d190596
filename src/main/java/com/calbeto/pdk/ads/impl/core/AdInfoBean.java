package com.calbeto.pdk.ads.impl.core;

import com.calbeto.pdk.ads.api.data.AdInfo;

/**
 * An ad's place in its playlist, as PlaylistAdUtil finds it.
 */
public class AdInfoBean implements AdInfo {

    private int smilIndex;
    private int slotIndex;
    private AdType type;

    public void setSmilIndex(int smilIndex) {
        this.smilIndex = smilIndex;
    }

    public void setSlotIndex(int slotIndex) {
        this.slotIndex = slotIndex;
    }

    public void setType(AdType type) {
        this.type = type;
    }
}
