/*
 * Tracks a playback position across the tracks of a sequence and reports which content items
 * become active as that position moves. setSequence inspects the sequence for its duration and
 * resets the state, and seek and update both go through process. process collects the content at
 * the new position from every track, fires a change event only when that set differs from the last
 * one, and reports only the items that newly entered. adjust moves the position without
 * processing, and later processing then ignores content changes until the position reaches where
 * it stood before the shift. adjustDuration can extend flagged end times, once per sequence.
 */
package com.calbeto.pdk.contentsequencer.impl.core;

import com.calbeto.event.HasValueChangeHandlers;
import com.calbeto.event.HasValueChangeHandlersTrait;
import com.calbeto.event.ValueChangeEvent;
import com.calbeto.pdk.contentsequencer.api.ContentSequencer;
import com.calbeto.pdk.contentsequencer.api.data.Content;
import com.calbeto.pdk.contentsequencer.api.data.ContentChange;
import com.calbeto.pdk.contentsequencer.api.data.Sequence;
import com.calbeto.pdk.contentsequencer.api.data.Track;
import com.calbeto.util.log.debug.Debug;

import java.util.LinkedHashSet;
import java.util.Set;

public class ContentSequencerDefaultImpl implements ContentSequencer {
    /**
     * Listeners receive only the ContentChange that process builds when content entered; empty
     * results are returned but never fired.
     */
    private final HasValueChangeHandlers<ContentChange> contentHasValueChangeHandlers = new HasValueChangeHandlersTrait<ContentChange>();
    private final SequenceInspector sequenceInspector = new SequenceInspector();
    private final ContentQuery contentQuery = new ContentQuery();

    private Sequence sequence = new Sequence();
    /**
     * Holds the whole set of content at the last processed position, not only what entered, so
     * getCurrentContent and findNewContentAtPosition both depend on it.
     */
    private Set<Content> lastChangedContent = new LinkedHashSet<Content>();

    private long position;
    private long duration;
    /**
     * A value of -1 means no adjust is pending; any other value is the position just before the
     * last adjust.
     */
    private long lastPositionBeforeAdjustedTime = -1;
    /**
     * adjustDuration clears this, so it rewrites end times at most once for each setSequence.
     */
    private boolean endTimeNeedsDurationAdjust = false;


    @Override
    public void setSequence(Sequence srcSequence) throws NullPointerException, IllegalArgumentException {
        Debug.get().log("ContentSequencerDefaultImpl, setSequence:");
        for(Track track : srcSequence.getTracks()) {
            for(Content content : track.getContents()) {
                Debug.get().log("ContentSequencerDefaultImpl, setSequence, content: " + content.getMediaURI() + ", " + content.getAbsoluteStartTime() + ", " + content.getAbsoluteEndTime() + ", " + content.getStartTime() + ", " + content.getEndTime());
            }
        }

        // Duration and the flag come from the inspector. Position and current content then reset,
        // so the first processed change treats its content as new and as adjacent, because the
        // previous set is empty.
        SequenceInspectorReport sequenceInspectorReport = sequenceInspector.inspect(srcSequence);
        duration = sequenceInspectorReport.getSequenceDuration();
        endTimeNeedsDurationAdjust = sequenceInspectorReport.endTimeNeedsDurationAdjust();
        position = 0;
        sequence = new Sequence(srcSequence);
        lastChangedContent = new LinkedHashSet<Content>();

    }

    @Override
    public void adjustDuration(long newDuration) {
        if (!endTimeNeedsDurationAdjust) {
            return;
        }
        endTimeNeedsDurationAdjust = false;
        // With a duration of 60000 and a newDuration of 62000, delta is 2000, and each flagged
        // item's end and absolute end move 2000 later, with the new item no longer flagged.
        long delta = newDuration - duration;
        Sequence newSequence = new Sequence();
        for(Track track : sequence.getTracks()) {
            Track newTrack = new Track();
            newSequence.addTrack(newTrack);
            for(Content content : track.getContents()) {
                // When delta is 0 the original item is kept, still flagged, although the
                // sequence-level flag is already cleared.
                if (content.isEndTimeNeedsDurationAdjust() && delta != 0) {
                    Content newContent = new Content(content.getStartTime(), content.getEndTime() + delta, content.getAbsoluteStartTime(), content.getAbsoluteEndTime() + delta, content.getSmilIndex(), content.getMediaURI(), false);
                    newTrack.addContent(newContent);
                } else {
                    newTrack.addContent(content);
                }
            }
        }

        // Duration is recomputed from the rewritten sequence rather than taken from newDuration.
        SequenceInspectorReport sequenceInspectorReport = sequenceInspector.inspect(newSequence);
        duration = sequenceInspectorReport.getSequenceDuration();
        sequence = newSequence;
    }

    @Override
    public Sequence getSequence() {
        return sequence;
    }

    @Override
    public long getPosition() {
        return position;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public ContentChange seek(long position) throws IllegalArgumentException {
        Debug.get().log("ContentSequencerDefaultImpl, seek: position: " + position);
        // Clears any pending adjust recovery, so a seek reports content changes even when it lands
        // before the adjusted-from position.
        lastPositionBeforeAdjustedTime = -1;
        return process(position, true);
    }

    private ContentChange process(final long position, final boolean isSeeking) throws IllegalArgumentException {
        // Accepted positions run from 0 to duration inclusive, and duration itself is allowed.
        if (position > duration) {
            Debug.get().log("ContentSequencerDefaultImpl, process: position " + position + " position past duration " + duration);
            throw new IllegalArgumentException("position past duration");
        }
        if (position < 0) {
            Debug.get().log("ContentSequencerDefaultImpl, process: position " + position + " before zero");
            throw new IllegalArgumentException("position before zero");
        }

        Debug.get().log("ContentSequencerDefaultImpl, process: position " + this.position + " --> " + position);
        // The position is stored before the content comparison, so it advances even when nothing
        // is reported or recovery suppresses the change.
        this.position = position;

        final Set<Content> newChangedContent = new LinkedHashSet<Content>();

        for(Track track : sequence.getTracks()) {
            contentQuery.findContentAtPosition(newChangedContent, position, track.getContents());
        }

        if (!newChangedContent.equals(lastChangedContent)) {
            // After an adjust, a changed set is ignored while the position is still below the old
            // position. lastChangedContent stays unchanged, so the same change is found again once
            // the position catches up.
            if (lastPositionBeforeAdjustedTime != -1) {
                if (position < lastPositionBeforeAdjustedTime) {
                    Debug.get().log("ContentSequencerDefaultImpl, process: recovering from time adjust, ignoring new chapter");
                    return new ContentChange(new LinkedHashSet<Content>(), position, false, isSeeking);
                }
                Debug.get().log("ContentSequencerDefaultImpl, process: recovered from time adjust");
                lastPositionBeforeAdjustedTime = -1;
            }
            // Only content that entered is reported. Content that left is dropped silently. All
            // content at the position becomes the current set, also what was current before.
            final Set<Content> contentAtPosition = new LinkedHashSet<Content>(newChangedContent);
            newChangedContent.removeAll(lastChangedContent);
            // An empty previous set counts as adjacent.
            boolean isAdjacentChapter = lastChangedContent.isEmpty();
            if (!isAdjacentChapter) {
                for (Content newContent : newChangedContent) {
                    for (Content oldContent : lastChangedContent) {
                        // The gap is new start minus old end. If the old item ends at 10000 and
                        // the new one starts at 10100, the gap of 100 is under 250, so the change
                        // is adjacent; overlaps give negative gaps and also count.
                        if (newContent.getAbsoluteStartTime() - oldContent.getAbsoluteEndTime() < 250) {
                            isAdjacentChapter = true;
                            break;
                        }
                    }
                    if (isAdjacentChapter) {
                        break;
                    }
                }
            }
            ContentChange contentChange = new ContentChange(newChangedContent, position, isAdjacentChapter, isSeeking);
            Debug.get().log("ContentSequencerDefaultImpl, found new chapters at position: " + position + ", is isAdjacentChapter: " + isAdjacentChapter);
            contentHasValueChangeHandlers.fireEvent(new ValueChangeEvent<ContentChange>(contentChange));
            // The full set at this position, kept before removeAll, becomes current only after the
            // event fires.
            lastChangedContent = contentAtPosition;
            return contentChange;
        }

        // Reached when the set is unchanged. The result is empty, not fired, and never adjacent.
        return new ContentChange(new LinkedHashSet<Content>(), position, false, isSeeking);
    }

    public Set<Content> getCurrentContent() {
        return lastChangedContent;
    }

    /**
     * Runs the same query as process but without range checks or any state change, removing what
     * is already current.
     */
    public Set<Content> findNewContentAtPosition(long position) {
        final Set<Content> newChangedContent = new LinkedHashSet<Content>();

        for(Track track : sequence.getTracks()) {
            contentQuery.findContentAtPosition(newChangedContent, position, track.getContents());
        }

        newChangedContent.removeAll(lastChangedContent);

        return newChangedContent;
    }

    /**
     * Uses the absolute-position query and does not subtract the current content.
     */
    public Set<Content> findContentAtAbsolutePosition(long position) {
        final Set<Content> newChangedContent = new LinkedHashSet<Content>();

        for(Track track : sequence.getTracks()) {
            contentQuery.findContentAtAbsolutePosition(newChangedContent, position, track.getContents());
        }

        return newChangedContent;
    }

    public Content findNearestContentAfterAbsolutePosition(long position) {
        return contentQuery.findNearestContentAfterAbsolutePosition(position, sequence.getTracks());
    }

    public Content findNearestContentBeforeAbsolutePosition(long position) {
        return contentQuery.findNearestContentBeforeAbsolutePosition(position, sequence.getTracks());
    }

    @Override
    public ContentChange update(long progress) throws IllegalArgumentException {
        Debug.get().log("ContentSequencerDefaultImpl, update: progress: " + progress + ", position: " + position);
        return process(position + progress, false);
    }

    @Override
    public void adjust(long progress) {
        Debug.get().log("ContentSequencerDefaultImpl, adjust: " + position + " --> " + (position + progress));
        // Records the pre-shift position that process compares against to suppress changes until
        // it is reached again.
        lastPositionBeforeAdjustedTime = position;
        position += progress;
    }

    public HasValueChangeHandlers<ContentChange> getContentChangeHandler() {
        return contentHasValueChangeHandlers;
    }
}
