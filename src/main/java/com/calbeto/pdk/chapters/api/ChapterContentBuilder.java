package com.calbeto.pdk.chapters.api;

import com.calbeto.pdk.contentsequencer.api.data.Content;
import com.calbeto.pdk.smil.api.shared.data.BaseClip;

import java.util.List;

/**
 * Turns the clips of a playlist into chapter contents.
 */
public interface ChapterContentBuilder {
    public List<Content> build(List<BaseClip> baseClips);
}
