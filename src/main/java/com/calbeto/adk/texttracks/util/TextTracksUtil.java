/*
 * Turns an ExoPlayer MediaFormat and track index into a TextTrack. For EIA-608 formats, indexes 0
 * and 1 get fixed English and Spanish codes and names. Every other case uses the format's own
 * language for the language, title and name. The closed-captions flag is true only for MIME types
 * in the captions set.
 */
package com.calbeto.adk.texttracks.util;

import com.google.android.exoplayer.MediaFormat;
import com.calbeto.pdk.smil.api.shared.data.TextTrack;

import java.util.HashSet;
import java.util.Set;

/**
 * Utility for working with text tracks
 */
public class TextTracksUtil {
    public static final String LANGUAGE_ENGLISH_CODE = "en";
    public static final String LANGUAGE_ENGLISH = "English";
    public static final String LANGUAGE_SPANISH_CODE = "es";
    public static final String LANGUAGE_SPANISH = "Spanish";
    /**
     * Same off value that the text-track clients use for setTextTrackByIndex.
     */
    public static final int TEXT_TRACKS_OFF = -1;
    public static final int LANGUAGE_ENGLISH_IDX = 0;

    public static final String MIME_TYPE_608 = "application/eia-608";
    /**
     * MIME types that count as closed captions; matching is exact and case-sensitive.
     */
    private static final Set<String> CC_TYPES = new HashSet<String>();
    static {
        CC_TYPES.add(MIME_TYPE_608);
    }
    public static TextTrack mediaFormatToTextTrack(MediaFormat mediaFormat, int trackIndex) {
        // For a 608 track at index 1 this gives language "es" with title and name "Spanish", and
        // its closed-captions flag is true.
        return new TextTrack(getLanguage(mediaFormat, trackIndex), trackIndex, getTitle(mediaFormat, trackIndex), getName(mediaFormat, trackIndex), null, mediaFormat.mimeType, true, isClosedCaptions(mediaFormat.mimeType));
    }

    private static String getLanguage(MediaFormat mediaFormat, int trackIndex) {
        // A 608 format at index 2 or above falls through to the format's own language.
        if (mediaFormat.mimeType.equals(MIME_TYPE_608)) {
            switch (trackIndex) {
                case LANGUAGE_ENGLISH_IDX:
                    return LANGUAGE_ENGLISH_CODE;
                case 1:
                    return LANGUAGE_SPANISH_CODE;
            }
        }
        return mediaFormat.language;
    }

    private static String getTitle(MediaFormat mediaFormat, int trackIndex) {
        // Title and name give the same result for every input; only the 608 cases differ from the
        // language code.
        if (mediaFormat.mimeType.equals(MIME_TYPE_608)) {
            switch (trackIndex) {
                case LANGUAGE_ENGLISH_IDX:
                    return LANGUAGE_ENGLISH;
                case 1:
                    return LANGUAGE_SPANISH;
            }
        }
        return mediaFormat.language;
    }

    private static String getName(MediaFormat mediaFormat, int trackIndex) {
        if (mediaFormat.mimeType.equals(MIME_TYPE_608)) {
            switch (trackIndex) {
                case LANGUAGE_ENGLISH_IDX:
                    return LANGUAGE_ENGLISH;
                case 1:
                    return LANGUAGE_SPANISH;
            }
        }

        return mediaFormat.language;
    }

    public static boolean isClosedCaptions(String mimeType) {
        return CC_TYPES.contains(mimeType);
    }
}
