/*
 * Tracks playback of chaptered media against a ContentSequencer, mapping player times to chapter
 * positions and back. play loads the content list as a single track and seeks to the first entry.
 * After that, the player reports its time through update, which advances or adjusts the sequencer
 * by the elapsed difference, while seek checks a chapter position and converts it to an absolute
 * one. Lookups match contents by the media URL stored in play, and the sequencer's content changes
 * for that URL are forwarded as ChapterChange events to listeners on the seek handler.
 */
package com.calbeto.pdk.chapters.impl.core;

import com.calbeto.event.HasValueChangeHandlers;
import com.calbeto.event.HasValueChangeHandlersTrait;
import com.calbeto.event.ValueChangeEvent;
import com.calbeto.event.ValueChangeHandler;
import com.calbeto.pdk.chapters.api.ContentMonitor;
import com.calbeto.pdk.chapters.api.data.ChapterChange;
import com.calbeto.pdk.contentsequencer.api.ContentSequencer;
import com.calbeto.pdk.contentsequencer.api.data.Content;
import com.calbeto.pdk.contentsequencer.api.data.ContentChange;
import com.calbeto.pdk.contentsequencer.api.data.Sequence;
import com.calbeto.pdk.contentsequencer.api.data.Track;
import com.calbeto.pdk.state.api.HasPlaylistInfo;
import com.calbeto.util.log.debug.Debug;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

public class ChapterMonitorDefaultImpl implements ContentMonitor {
    private final HasPlaylistInfo hasPlaylistInfo;
    private final ContentSequencer contentSequencer;
    private final HasValueChangeHandlers<ChapterChange> chapterSeekHandler;

    /**
     * A value of -1 means there is no baseline yet, so the next update counts no progress; play,
     * seek and reset set it back to -1.
     */
    private long lastPlaybackCurrentTime = -1;
    private URL currentMediaURI;
    /**
     * Holds the absolute position of the last seek, or -1 when no seek is pending; update clears
     * it once the reported time differs.
     */
    private long lastSeekDestination = -1;

    @Inject
    public ChapterMonitorDefaultImpl(final ContentSequencer contentSequencer, final HasPlaylistInfo hasPlaylistInfo) {
        this.chapterSeekHandler = new HasValueChangeHandlersTrait<ChapterChange>();
        this.hasPlaylistInfo = hasPlaylistInfo;

        Debug.get().log("ChapterMonitorDefaultImpl, new ChapterMonitorDefaultImpl()");
        this.contentSequencer = contentSequencer;

        contentSequencer.getContentChangeHandler().addValueChangeHandler(new ValueChangeHandler<ContentChange>() {
            @Override
            public void onValueChange(final ValueChangeEvent<ContentChange> contentChangeValueChangeEvent) {
                // The handler reads currentMediaURI when the event arrives, so nothing is
                // forwarded before play sets it, and at most one content per change is sent.
                for (Content content : contentChangeValueChangeEvent.getValue().getContents()) {
                    if (content.getMediaURI().equals(currentMediaURI)) {
                        Debug.get().log("ChapterMonitorDefaultImpl, new chapter at: " + content.getStartTime() + ", " + content.getAbsoluteStartTime());
                        chapterSeekHandler.fireEvent(new ValueChangeEvent<ChapterChange>(new ChapterChange(content,
                                contentChangeValueChangeEvent.getValue().getChangedAtPosition(),
                                contentChangeValueChangeEvent.getValue().isAdjacentChapter(),
                                contentChangeValueChangeEvent.getValue().isSeeking())));

                        break;
                    }
                }
            }
        });
    }

    @Override
    public ContentChange play(final List<Content> contentList) throws MalformedURLException, NullPointerException, IllegalArgumentException {
        lastPlaybackCurrentTime = -1;

        if (!contentList.isEmpty()) {
            Sequence sequence = new Sequence();
            Track track = new Track();

            track.addContent(contentList);
            sequence.addTrack(track);
            contentSequencer.setSequence(sequence);

            // The first content's URL becomes the one that later lookups match, and playback
            // starts at its start time. seek throws if that time is not below the sequencer's
            // duration.
            Content content = contentList.get(0);
            currentMediaURI = content.getMediaURI();

            return seek(content.getStartTime());
        }

        // For an empty list nothing is loaded and null is returned.
        return null;
    }

    /**
     * Returns -1 in four cases: no content covers the time, nothing is current, no URL is set, or
     * no current content has that URL.
     */
    @Override
    public long getPlaybackPosition(final long currentTime) {
        if (contentSequencer.findContentAtAbsolutePosition(currentTime).isEmpty()) {
            Debug.get().log("ChapterMonitorDefaultImpl, getPlaybackPosition: no content for position: " + currentTime);
            return -1;
        }

        Set<Content> contents = contentSequencer.getCurrentContent();
        if (contents.isEmpty()) {
            Debug.get().log("ChapterMonitorDefaultImpl, getPlaybackPosition: no content for position: " + currentTime);
            return -1;
        }

        if (currentMediaURI == null) {
            Debug.get().log("ChapterMonitorDefaultImpl, getPlaybackPosition: no content because currentMediaURI is null");
            return -1;
        } else {
            for (Content content : contents) {
                if (content.getMediaURI().equals(currentMediaURI)) {
                    // Converts absolute time to chapter time: with absolute start 30000, chapter
                    // start 5000 and current time 32000, the result is 7000. Any result below -1
                    // is clamped to -1.
                    long delta = currentTime - content.getAbsoluteStartTime();
                    long playbackPosition = content.getStartTime() + delta;
                    playbackPosition = playbackPosition < -1 ? -1 : playbackPosition;

                    Debug.get().log("ChapterMonitorDefaultImpl, getPlaybackPosition, currentTime: " + currentTime);
                    Debug.get().log("ChapterMonitorDefaultImpl, getPlaybackPosition, currentChapter: " + content.getStartTime() + " - " + content.getEndTime() + " (" + content.getAbsoluteStartTime() + " - " + content.getAbsoluteEndTime() + ")");
                    Debug.get().log("ChapterMonitorDefaultImpl, getPlaybackPosition, returning: " + playbackPosition);

                    return playbackPosition;
                }
            }

            Debug.get().log("ChapterMonitorDefaultImpl, getPlaybackPosition: no matching url (" + currentMediaURI + ") for content at position: " + currentTime);
        }

        return -1;
    }

    @Override
    public ContentChange seek(final long position) throws IllegalArgumentException {
        Debug.get().log("ChapterMonitorDefaultImpl, seek to: " + position);

        // Valid positions run from 0 up to, but not including, the sequencer's duration.
        if (position < 0) {
            throw new IllegalArgumentException("seek(" + position + ") less than zero");
        }
        if (position >= contentSequencer.getDuration()) {
            throw new IllegalArgumentException("seek(" + position + ") greater than " + contentSequencer.getDuration());
        }

        // Clearing the baseline makes the first update after the seek count zero progress.
        lastPlaybackCurrentTime = -1;

        long newPosition = -1;
        Set<Content> newContent = contentSequencer.findNewContentAtPosition(position);
        if (!newContent.isEmpty()) {
            for (Content content : newContent) {
                if (content.getMediaURI().equals(currentMediaURI)) {
                    // Converts chapter position to absolute: position 7000 in a chapter that
                    // starts at 5000 with absolute start 30000 gives 32000. If no new content has
                    // the current URL, the result stays -1.
                    long delta = (position - content.getStartTime());
                    newPosition = content.getAbsoluteStartTime() + delta;

                    reset();

                    Debug.get().log("ChapteredMediaPlayerControl, seek, new chapter at: " + position + " (" + newPosition + ")");
                    break;
                }
            }

        } else {
            // Inside the current chapter the same offset is applied to its start, and with no
            // current chapter for the URL the seek fails.
            ChapterChange chapterChange = getCurrentChapter();

            if (chapterChange == null) {
                throw new IllegalArgumentException("seek(" + position + ") found no chapters");
            }

            long delta = (position - chapterChange.getContent().getStartTime());
            newPosition = chapterChange.getContent().getAbsoluteStartTime() + delta;

            Debug.get().log("ChapteredMediaPlayerControl, seek, within chapter to: " + position + " for absolute position " + newPosition);
        }

        lastSeekDestination = newPosition;
        ContentChange contentChange = contentSequencer.seek(position);
        // The sequencer's change is returned with its position replaced by the computed absolute
        // position.
        return new ContentChange(contentChange.getContents(), newPosition, contentChange.isAdjacentChapter(), contentChange.isSeeking());
    }

    @Override
    public ChapterChange getCurrentChapter() {
        Set<Content> contents = contentSequencer.getCurrentContent();
        // Returns a change for a current content with the stored URL, with position 0 and both
        // flags false, or null when none matches.
        for (Content content : contents) {
            if (content.getMediaURI().equals(currentMediaURI)) {
                return new ChapterChange(content, 0, false, false);
            }
        }

        return null;
    }

    @Override
    public void reset() {
        Debug.get().log("ChapterMonitorDefaultImpl, reset lastPlaybackCurrentTime from: " + lastPlaybackCurrentTime);
        lastPlaybackCurrentTime = -1;
    }

    @Override
    public void update(final long currentTime) throws IllegalArgumentException {
        // SSA case: when the time falls in a gap with no content, the sequencer moves to the start
        // of the nearest content after it. Failing that, it moves to the end of the nearest
        // content before it, and the method returns without the normal progress step.
        if (hasPlaylistInfo.getPlaylistInfo().isSSA() && contentSequencer.findContentAtAbsolutePosition(currentTime).isEmpty()) {
            Debug.get().log("ChapterMonitorDefaultImpl, update, no chapters in range of current time: " + currentTime);

            Content nearestContent = contentSequencer.findNearestContentAfterAbsolutePosition(currentTime);
            if (nearestContent != null) {
                // The sign of the difference from the sequencer position sets the direction:
                // positive moves forward through update, negative moves back through adjust, and
                // zero leaves the position as it is.
                long progress = nearestContent.getStartTime() - contentSequencer.getPosition();
                Debug.get().log("ChapterMonitorDefaultImpl, update, setting current time to " + nearestContent.getAbsoluteStartTime() + ", progress: " + progress);

                if (progress > 0) {
                    contentSequencer.update(progress);
                }
                if (progress < 0) {
                    contentSequencer.adjust(progress);
                }

                lastPlaybackCurrentTime = nearestContent.getAbsoluteStartTime();

            } else {
                nearestContent = contentSequencer.findNearestContentBeforeAbsolutePosition(currentTime);
                if (nearestContent != null) {
                    long progress = nearestContent.getEndTime() - contentSequencer.getPosition();
                    Debug.get().log("ChapterMonitorDefaultImpl, update, setting current time to " + nearestContent.getAbsoluteEndTime() + ", progress: " + progress);

                    if (progress > 0) {
                        contentSequencer.update(progress);
                        // After moving forward to that end, the sequencer advances one more unit
                        // past it.
                        contentSequencer.update(1);
                    }
                    if (progress < 0) {
                        contentSequencer.adjust(progress);
                    }

                    lastPlaybackCurrentTime = nearestContent.getAbsoluteEndTime();

                } else {
                    // With no content on either side, the reported time simply becomes the
                    // baseline.
                    lastPlaybackCurrentTime = currentTime;
                }
            }

            return;
        }

        // For example, baseline 10000 and current time 10500 give update(500); outside a pending
        // seek a negative progress is dropped.
        long progress = lastPlaybackCurrentTime < 0 ? 0 : currentTime - lastPlaybackCurrentTime;

        Debug.get().log("ChapterMonitorDefaultImpl, update: " + currentTime + ", " + lastPlaybackCurrentTime + ", " + progress);

        // A pending seek stays in place while the player still reports its destination. For
        // example, seek to 32000, then update(32000), then update(31800) clears it and adjusts by
        // -200.
        if ((lastSeekDestination != -1) && (lastSeekDestination != currentTime)) {
            lastSeekDestination = -1;
            if (progress < 0) {
                contentSequencer.adjust(progress);
            }
        }

        lastPlaybackCurrentTime = currentTime;

        if (progress > 0) {
            contentSequencer.update(progress);
        }
    }

    @Override
    public HasValueChangeHandlers<ChapterChange> getSeekHandler() {
        return chapterSeekHandler;
    }
    
    @Override
    public void updateDuration(final long duration) {
        // seek checks positions against the duration the sequencer holds.
        contentSequencer.adjustDuration(duration);
    }
}
