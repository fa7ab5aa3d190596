package com.calbeto.pdk.chapters.api;

import com.calbeto.event.HasValueChangeHandlers;
import com.calbeto.pdk.chapters.api.data.ChapterChange;
import com.calbeto.pdk.contentsequencer.api.data.Content;
import com.calbeto.pdk.contentsequencer.api.data.ContentChange;

import java.net.MalformedURLException;
import java.util.List;

/**
 * Follows the media position over a list of chapter contents and reports each chapter entered.
 */
public interface ContentMonitor {

    /**
     * Starts over with these contents and seeks to the first one.
     */
    public ContentChange play(List<Content> contentList) throws MalformedURLException, NullPointerException, IllegalArgumentException;

    /**
     * Maps a media time to the sequence position, or -1 when unknown.
     */
    public long getPlaybackPosition(long currentTime);

    /**
     * Seeks to a sequence position; the returned change carries the media position.
     */
    public ContentChange seek(long position) throws IllegalArgumentException;

    public ChapterChange getCurrentChapter();

    public void reset();

    /**
     * Feeds the current media time.
     */
    public void update(long currentTime) throws IllegalArgumentException;

    public HasValueChangeHandlers<ChapterChange> getSeekHandler();

    public void updateDuration(long duration);
}
