/*
 * Builds the playable content list: the clips are parsed with BaseClipParser, and the results are
 * laid end to end on one continuous timeline.
 */
package com.calbeto.pdk.chapters.impl.core;

import com.calbeto.event.ValueChangeEvent;
import com.calbeto.pdk.chapters.api.ChapterContentBuilder;
import com.calbeto.pdk.contentsequencer.api.data.Content;
import com.calbeto.pdk.error.api.HasPlayerExceptionListener;
import com.calbeto.pdk.error.api.PlayerException;
import com.calbeto.pdk.smil.api.shared.data.BaseClip;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class ChapterContentBuilderDefaultImpl implements ChapterContentBuilder {
    private final BaseClipParser baseClipParser;
    private HasPlayerExceptionListener hasPlayerExceptionListener;

    @Inject
    public ChapterContentBuilderDefaultImpl(final HasPlayerExceptionListener hasPlayerExceptionListener) {
        this.baseClipParser = new BaseClipParser();
        this.hasPlayerExceptionListener = hasPlayerExceptionListener;
    }

    @Override
    public List<Content> build(final List<BaseClip> baseClips) {
        try {
            return trimAdjustContent(baseClipParser.makeMediaDataList(baseClips));
        } catch (MalformedURLException failure) {
            hasPlayerExceptionListener.fireEvent(new ValueChangeEvent<PlayerException>(new PlayerException(failure, 0, 0)));
        }
        return new ArrayList<Content>();
    }

    List<Content> trimAdjustContent(final List<Content> mediaDataList) {
        List<Content> adjustedContent = new ArrayList<Content>();

        long previousEndTime = 0;
        for (Content mediaData : mediaDataList) {
            // Each entry starts where the previous one ended and keeps its own length, with its
            // original start and end passed after. For example, contents 0–10000 and 5000–8000
            // become 0–10000 and 10000–13000.
            long thisEndTime = (mediaData.getEndTime() - mediaData.getStartTime()) + previousEndTime;
            adjustedContent.add(new Content(previousEndTime, thisEndTime, mediaData.getStartTime(), mediaData.getEndTime(), mediaData.getSmilIndex(), mediaData.getMediaURI(), mediaData.isEndTimeNeedsDurationAdjust()));
            previousEndTime = thisEndTime;
        }
        return adjustedContent;
    }
}
