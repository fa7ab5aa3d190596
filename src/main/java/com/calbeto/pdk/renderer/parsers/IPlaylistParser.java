package com.calbeto.pdk.renderer.parsers;

import com.calbeto.pdk.smil.api.shared.data.Playlist;

/**
 * Parses a release document into a Playlist.
 */
public interface IPlaylistParser {

    /**
     * @throws Exception when the document is not of the accepted form
     */
    Playlist parse(String xml, String releaseUrl) throws Exception;
}
