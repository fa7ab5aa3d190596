/*
 * Turns a list of SMIL clips into Content entries for the non-ad clips, with start and end times
 * in milliseconds. makeMediaDataList runs prepareClip on every clip to set its release length from
 * the raw duration. It then calls getContent on each non-ad clip, and one guid count map is shared
 * across the loop so that repeated clips with the same guid pick successive chapters. Times come
 * from the clip's chapter when its raw data lists chapters, and otherwise from its clip begin and
 * end, with the release length as the fallback end and the adjust flag set.
 */
package com.calbeto.pdk.chapters.impl.core;

import com.calbeto.pdk.contentsequencer.api.data.Content;
import com.calbeto.pdk.smil.api.shared.data.BaseClip;
import com.calbeto.pdk.smil.api.shared.data.BaseClipRaw;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseClipParser {
    private final StringUtil stringUtil;

    public BaseClipParser() {
        super();
        this.stringUtil = new StringUtil();
    }

    public List<Content> makeMediaDataList(final List<BaseClip> baseClips) throws MalformedURLException {
        List<Content> mediaDataList = new ArrayList<Content>();

        int smilIndex;
        Map<String, Integer> guidCounts = new HashMap<String, Integer>();
        // The index also counts ad clips, so the content id passed on is the clip's position in
        // the full list, not its position among non-ad clips.
        for (smilIndex = 0; smilIndex < baseClips.size(); smilIndex++) {
            BaseClip baseClip = baseClips.get(smilIndex);
            prepareClip(baseClip);

            if (!baseClip.isAd()) {
                mediaDataList.add(getContent(guidCounts, baseClip, smilIndex));
            }
        }

        return mediaDataList;
    }

    Content getContent(Map<String, Integer> guidCounts, BaseClip baseClip, int contentId) throws MalformedURLException {

        int contentStartTime = 0;
        int contentEndTime = 0;
        Map<String, String> chapter = null;
        boolean needsAdjust = false;

        List<Map<String, String>> chapterList = baseClip.getRawData().chapters;

        // This runs for every non-ad clip, with or without chapters, so the count always advances.
        // The first clip with a guid gets chapter 0, and the next clip with the same guid gets
        // chapter 1.
        int incrementGuidIndex = findIncrementGuidIndex(guidCounts, baseClip.getGuid());

        if ((chapterList != null) && (!chapterList.isEmpty())) {
            chapter = chapterList.get(incrementGuidIndex);
        }

        if (chapter != null) {
            contentStartTime = stringUtil.timeToMillis(chapter.get("startTime"));

            if (chapter.get("endTime") != null) {
                contentEndTime = stringUtil.timeToMillis(chapter.get("endTime"));
            } else {
                // With no end time the chapter runs to the release length that prepareClip set,
                // and needsAdjust records that the end came from that length.
                contentEndTime = baseClip.getReleaseLength();
                needsAdjust = true;
            }

        } else {
            int clipBegin = baseClip.getClipBegin();
            int clipEnd = baseClip.getClipEnd();

            if ((clipBegin < 0) && (baseClip.getRawData().clipBegin != null) && (!baseClip.getRawData().clipBegin.isEmpty())) {
                clipBegin = stringUtil.timeToMillis(baseClip.getRawData().clipBegin);
            }
            if ((clipEnd < 0) && (baseClip.getRawData().clipEnd != null) && (!baseClip.getRawData().clipEnd.isEmpty())) {
                clipEnd = stringUtil.timeToMillis(baseClip.getRawData().clipEnd);
            }

            if (clipBegin > 0 || clipEnd > 0) {
                // An unset begin starts the content at 0.
                contentStartTime = Math.max(clipBegin, 0);
                contentEndTime = clipEnd;
            } else if (contentEndTime <= contentStartTime) {
                contentEndTime = baseClip.getReleaseLength();
                needsAdjust = true;
            }

            // This is reached when a begin is set but no end, e.g. begin 5000 with end -1 gives
            // 5000 up to the release length.
            if (contentEndTime < 0) {
                contentEndTime = baseClip.getReleaseLength();
                needsAdjust = true;
            }
        }

        // The clip's own getter values for begin and end are passed, not the parsed ones, and a
        // bad clip URL throws MalformedURLException.
        return new Content(contentStartTime, contentEndTime, baseClip.getClipBegin(), baseClip.getClipEnd(), contentId, new URL(baseClip.getURL()), needsAdjust);
    }

    // Returns how often this guid was seen before and counts the current occurrence.
    int findIncrementGuidIndex(Map<String, Integer> guidCounts, String bcGuid) {
        int incrementGuidIndex = 0;
        if (!guidCounts.containsKey(bcGuid)) {
            guidCounts.put(bcGuid, 1);
        } else {
            // For example, a guid seen twice before holds 2, so 2 is returned and 3 is stored.
            int count = guidCounts.get(bcGuid);
            incrementGuidIndex = count++;
            guidCounts.put(bcGuid, count);
        }

        return incrementGuidIndex;
    }

    void prepareClip(BaseClip baseClip) {
        BaseClipRaw raw = baseClip.getRawData();

        if (raw.dur != null) {
            String baseClipDuration = raw.dur;
            // The first "ms" and everything after it are cut off, so "30000ms" becomes 30000.
            // parseInt throws NumberFormatException if what remains is not an integer.
            int loc = baseClipDuration.indexOf("ms");
            if (loc > 0) {
                baseClipDuration = baseClipDuration.substring(0, loc);
            }
            baseClip.setReleaseLength(Integer.parseInt(baseClipDuration));
            baseClip.setTrueLength(baseClip.getReleaseLength());
        }
    }
}
