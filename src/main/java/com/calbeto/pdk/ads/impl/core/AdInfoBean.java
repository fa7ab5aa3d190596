package com.calbeto.pdk.ads.impl.core;

import com.calbeto.pdk.ads.api.data.AdInfo;

/**
 * An ad's place in its playlist, as PlaylistAdUtil finds it.
 */
public class AdInfoBean implements AdInfo {

    private int smilIndex;
    private int slotIndex;
    private AdType type;

    public int getSmilIndex() {
        return smilIndex;
    }

    public void setSmilIndex(int smilIndex) {
        this.smilIndex = smilIndex;
    }

    public int getSlotIndex() {
        return slotIndex;
    }

    public void setSlotIndex(int slotIndex) {
        this.slotIndex = slotIndex;
    }

    public AdType getType() {
        return type;
    }

    public void setType(AdType type) {
        this.type = type;
    }
}
