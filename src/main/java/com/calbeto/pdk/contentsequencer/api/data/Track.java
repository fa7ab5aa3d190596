/*
 * Mutable, ordered list of contents for one track. Both addContent overloads append at the end,
 * and getContents returns the live list, which Sequence's copy constructor and ContentQuery read
 * directly.
 */
package com.calbeto.pdk.contentsequencer.api.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Contents in play order.
 */
public class Track {
    private final List<Content> contents = new ArrayList<Content>();

    public Track() {
    }

    public List<Content> getContents() {
        return contents;
    }

    public void addContent(final Content content) {
        contents.add(content);
    }

    public void addContent(final List<Content> contentList) {
        contents.addAll(contentList);
    }

    public int size() {
        return contents.size();
    }

    public Content getContent(final int index) {
        return contents.get(index);
    }
}
