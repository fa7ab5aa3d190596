package com.calbeto.pdk.contentsequencer.api.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks that play side by side over one timeline.
 */
public class Sequence {
    private final List<Track> tracks = new ArrayList<Track>();

    public Sequence() {
    }

    /**
     * Copies the track list and each track's content list; the contents themselves are immutable
     * and shared.
     */
    public Sequence(final Sequence sequence) {
        for (Track track : sequence.getTracks()) {
            Track copy = new Track();
            copy.addContent(track.getContents());
            tracks.add(copy);
        }
    }

    public List<Track> getTracks() {
        return tracks;
    }

    public void addTrack(final Track track) {
        tracks.add(track);
    }

    public int size() {
        return tracks.size();
    }

    public Track getTrack(final int index) {
        return tracks.get(index);
    }
}
