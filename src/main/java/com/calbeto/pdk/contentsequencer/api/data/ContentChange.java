/*
 * Immutable record of a transition: the set of contents current at changedAtPosition, with flags
 * for a move to a neighbouring chapter and for a seek. ContentMonitor.play and seek return it.
 */
package com.calbeto.pdk.contentsequencer.api.data;

import java.util.Set;

/**
 * The contents that became current at a position, and how they were reached.
 */
public class ContentChange {
    /**
     * The set is stored as passed, not copied, so later changes the caller makes to it show
     * through getContents.
     */
    private final Set<Content> contents;
    private final long changedAtPosition;
    private final boolean isAdjacentChapter;
    private final boolean isSeeking;

    public ContentChange(final Set<Content> contents, final long changedAtPosition, final boolean isAdjacentChapter, final boolean isSeeking) {
        this.contents = contents;
        this.changedAtPosition = changedAtPosition;
        this.isAdjacentChapter = isAdjacentChapter;
        this.isSeeking = isSeeking;
    }

    public Set<Content> getContents() {
        return contents;
    }

    public long getChangedAtPosition() {
        return changedAtPosition;
    }

    public boolean isAdjacentChapter() {
        return isAdjacentChapter;
    }

    public boolean isSeeking() {
        return isSeeking;
    }
}
