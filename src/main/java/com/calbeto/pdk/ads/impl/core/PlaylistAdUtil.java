package com.calbeto.pdk.ads.impl.core;

import com.calbeto.pdk.smil.api.shared.data.BaseClip;
import com.calbeto.pdk.smil.api.shared.data.Clip;
import com.calbeto.pdk.smil.api.shared.data.Playlist;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Analyzes a playlist by identifying ads that have been inserted and determines the type of each. This util currently
 * only supports pre-roll, mid-roll and post-roll. Only inserted ads are identified in this analysis.
 *
 */
public class PlaylistAdUtil {

    private Playlist playlist;

    private Map<Integer, AdType> indexToTypeMap = new HashMap<Integer, AdType>();

    private Map<Integer, Integer> indexToSlotIndexMap = new HashMap<Integer, Integer>();

    /**
     * Analyzes the ad clips in the given playlist to identify the type.
     *
     * @param playlist a playlist that ad decoration support any ports.
     */
    public PlaylistAdUtil(Playlist playlist) {

        this.playlist = playlist;

        indexToTypeMap.clear();

        // Analyze the playlist
        saveAdTypeMap(playlist.getBaseClips());
    }

    /**
     * Returns the identified ad type
     *
     * @param index the index of the ad in the given playlist starting with 0
     * @return the identified ad type
     */
    public AdType getAdType(int index) {
        return indexToTypeMap.get(index);
    }

    /**
     * Get the index of this ad within it's given type starting with 0.
     *
     * @param index the index of the ad in the given playlist starting with 0
     * @return the index of this ad within it's given type starting with 0
     */
    public int getIndexInAdType(int index) {
        // Only indexes recorded as ads have an entry. Any other index unboxes null and throws
        // NullPointerException.
        return indexToSlotIndexMap.get(index);
    }

    /**
     * Determines if this ad is the last in it's group.
     *
     * @param clip the clip being inspected.
     * @return if this ad is the last in it's group.
     */
    public boolean isLastAdInGroup(Clip clip) {
        // True when no ad is recorded at the next index, so a group ends at the next non-ad clip
        // or at the end of the playlist.
        return indexToTypeMap.get(clip.getClipIndex() + 1) == null;
    }

    /*
     * Populates the map of the ad index to the type of the ad. This method examines all base clips to find all ads. It
     * then determines the ad type for each ad and stores that in the index type map.
     */
    private void saveAdTypeMap(List<BaseClip> baseClips) {

        // The leading run of ads, up to the first non-ad clip, are prerolls.
        for (int i = 0; i < baseClips.size(); i++) {
            BaseClip baseClip = baseClips.get(i);
            if (!baseClip.isAd()) {
                // first non ad
                break;
            }
            indexToTypeMap.put(baseClip.getSmilIndex(), AdType.PREROLL);
        }

        // Find postroll ads
        for (int i = baseClips.size() - 1; i >= 0; i--) {
            BaseClip baseClip = baseClips.get(i);
            if (!baseClip.isAd()) {
                // first non ad
                break;
            }
            indexToTypeMap.put(baseClip.getSmilIndex(), AdType.POSTROLL);
        }

        // initialize the ad index for a given type
        Map<AdType, Integer> adTypeToCurIndexMap = new EnumMap<AdType, Integer>(AdType.class);
        // Each type counts its slots from 0.
        for (AdType adType : AdType.values()) {
            adTypeToCurIndexMap.put(adType, 0);
        }

        // Iterate through all the clips
        for (int i = 0; i < baseClips.size(); i++) {
            BaseClip baseClip = baseClips.get(i);
            if (baseClip.isAd()) {

                // Anything else has to be a midroll, which normally would be
                // around something else
                if (!indexToTypeMap.containsKey(baseClip.getSmilIndex()) && baseClip.isAd() ) {
                    indexToTypeMap.put(baseClip.getSmilIndex(), AdType.MIDROLL);
                }

                // Generate the slot index associated with this ad. These are per
                // ad type
                AdType adType = indexToTypeMap.get(baseClip.getSmilIndex());
                Integer curIndex = adTypeToCurIndexMap.get(adType);
                indexToSlotIndexMap.put(baseClip.getSmilIndex(), curIndex);
                adTypeToCurIndexMap.put(adType, curIndex + 1);
            }
        }
    }

    /**
     * From the given clip, fills up a new AdInfoBean with locationInPlaylist, slotIndex and type
     *
     * @param clip the clip to convert
     * @return a filled in AdInfoBean
     */
    public AdInfoBean createAdInfo(Clip clip) {
        AdInfoBean adInfoBean = new AdInfoBean();

        // A Clip is looked up by its clip index, which must match the SMIL index used as the map
        // key.
        adInfoBean.setSmilIndex(clip.getClipIndex());

        adInfoBean.setSlotIndex(getIndexInAdType(clip.getClipIndex()));

        adInfoBean.setType(getAdType(clip.getClipIndex()));
        return adInfoBean;
    }

    /**
     * From the given baseclip, fills up a new AdInfoBean with locationInPlaylist, slotIndex and type
     *
     * @param clip the clip to convert
     * @return a filled in AdInfoBean
     */
    public AdInfoBean createAdInfo(BaseClip clip) {
        AdInfoBean adInfoBean = new AdInfoBean();

        adInfoBean.setSmilIndex(clip.getSmilIndex());

        adInfoBean.setSlotIndex(getIndexInAdType(clip.getSmilIndex()));

        adInfoBean.setType(getAdType(clip.getSmilIndex()));
        return adInfoBean;
    }
}
