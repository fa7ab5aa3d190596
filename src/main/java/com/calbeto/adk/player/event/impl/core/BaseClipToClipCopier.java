/*
 * Looks up a clip by index in a playlist, returning null when the playlist is null or the index is
 * at or past the clip count.
 */
package com.calbeto.adk.player.event.impl.core;

import com.calbeto.pdk.smil.api.shared.data.Clip;
import com.calbeto.pdk.smil.api.shared.data.Playlist;

public class BaseClipToClipCopier {
    public Clip asClip(Playlist playlist, int clipIndex) {
        if (playlist != null && clipIndex < playlist.getClips().size()) {
            return playlist.getClips().get(clipIndex);
        }
        return null;
    }
}
