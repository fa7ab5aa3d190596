package com.calbeto.pdk.contentsequencer.impl.core;

import com.calbeto.pdk.contentsequencer.api.data.Content;
import com.calbeto.pdk.contentsequencer.api.data.Track;

import java.util.List;
import java.util.Set;

/**
 * Lookups over contents. A content covers [start, end): a position equal to its end belongs to
 * the content that follows.
 */
public class ContentQuery {

    /**
     * Adds to found every content whose sequence time range holds position.
     */
    public void findContentAtPosition(final Set<Content> found, final long position, final List<Content> contents) {
        for (Content content : contents) {
            if (position >= content.getStartTime() && position < content.getEndTime()) {
                found.add(content);
            }
        }
    }

    /**
     * Adds to found every content whose media time range holds position.
     */
    public void findContentAtAbsolutePosition(final Set<Content> found, final long position, final List<Content> contents) {
        for (Content content : contents) {
            if (position >= content.getAbsoluteStartTime() && position < content.getAbsoluteEndTime()) {
                found.add(content);
            }
        }
    }

    /**
     * The content with the earliest absolute start at or after position, or null.
     */
    public Content findNearestContentAfterAbsolutePosition(final long position, final List<Track> tracks) {
        Content nearest = null;
        for (Track track : tracks) {
            for (Content content : track.getContents()) {
                if (content.getAbsoluteStartTime() >= position
                        && (nearest == null || content.getAbsoluteStartTime() < nearest.getAbsoluteStartTime())) {
                    nearest = content;
                }
            }
        }
        return nearest;
    }

    /**
     * The content with the latest absolute end at or before position, or null.
     */
    public Content findNearestContentBeforeAbsolutePosition(final long position, final List<Track> tracks) {
        Content nearest = null;
        for (Track track : tracks) {
            for (Content content : track.getContents()) {
                if (content.getAbsoluteEndTime() <= position
                        && (nearest == null || content.getAbsoluteEndTime() > nearest.getAbsoluteEndTime())) {
                    nearest = content;
                }
            }
        }
        return nearest;
    }
}
