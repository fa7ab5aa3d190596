/*
 * Immutable value holding a chapter content, the position at which it became current, and flags
 * telling whether the move went to a neighbouring chapter and whether a seek caused it.
 * ContentMonitor hands it out from getCurrentChapter and fires it through its seek handler.
 */
package com.calbeto.pdk.chapters.api.data;

import com.calbeto.pdk.contentsequencer.api.data.Content;

/**
 * A chapter that became current, with the position where that happened.
 */
public class ChapterChange {
    private final Content content;
    private final long changedAtPosition;
    private final boolean isAdjacentChapter;
    private final boolean isSeeking;

    public ChapterChange(final Content content, final long changedAtPosition, final boolean isAdjacentChapter, final boolean isSeeking) {
        this.content = content;
        this.changedAtPosition = changedAtPosition;
        this.isAdjacentChapter = isAdjacentChapter;
        this.isSeeking = isSeeking;
    }

    public Content getContent() {
        return content;
    }

    public boolean isAdjacentChapter() {
        return isAdjacentChapter;
    }

    public boolean isSeeking() {
        return isSeeking;
    }
}
