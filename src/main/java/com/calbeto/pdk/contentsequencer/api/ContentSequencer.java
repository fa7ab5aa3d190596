package com.calbeto.pdk.contentsequencer.api;

import com.calbeto.event.HasValueChangeHandlers;
import com.calbeto.pdk.contentsequencer.api.data.Content;
import com.calbeto.pdk.contentsequencer.api.data.ContentChange;
import com.calbeto.pdk.contentsequencer.api.data.Sequence;

import java.util.Set;

/**
 * Tracks a playback position over a Sequence and reports which content becomes current as that
 * position moves.
 */
public interface ContentSequencer {

    /**
     * turn sequence state information into media track
     * @throws java.lang.NullPointerException when sequence is null
     * @throws java.lang.IllegalArgumentException when sequence has bad format
     */
    public void setSequence(Sequence sequence) throws NullPointerException, IllegalArgumentException;

    /**
     * Meant for sequences whose end time depends on the real media length.
     */
    public void adjustDuration(long newDuration);

    public Sequence getSequence();

    public long getPosition();

    public long getDuration();

    /**
     * @param destination where to set position to
     * @return non null ContentChange
     * @throws java.lang.IllegalArgumentException
     */
    public ContentChange seek(final long destination) throws IllegalArgumentException;

    /**
     * process position relative to last position
     *
     * @throws java.lang.IllegalArgumentException
     */
    public ContentChange update(final long positionDelta) throws IllegalArgumentException;

    /**
     * resync the position without processing. never fires ContentChangeEvent
     */
    public void adjust(final long positionDelta);

    /**
     * exposes the changed content from the last process time
     */
    public HasValueChangeHandlers<ContentChange> getContentChangeHandler();

    /**
     * return current content at last update or seek time.
     */
    public Set<Content> getCurrentContent();

    /**
     * Returns content at the position that is not already current, without changing any state or
     * firing events.
     */
    public Set<Content> findNewContentAtPosition(long position);

    /**
     * The absolute lookups work on absolute start and end times, across all tracks.
     */
    public Set<Content> findContentAtAbsolutePosition(long position);

    public Content findNearestContentAfterAbsolutePosition(long position);

    public Content findNearestContentBeforeAbsolutePosition(long position);
}
